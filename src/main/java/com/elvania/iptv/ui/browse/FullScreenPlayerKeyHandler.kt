/*
 * Turns remote-control key presses in the full-screen player into state changes, play/pause
 * toggles, channel switches or closing. Behaviour splits on isFromGuide. From the guide, Up and
 * Down step through channels, Left opens the category overlay and Center shows channel info.
 * Otherwise these keys show or hide the player controls. Back always closes the topmost open
 * layer, and closeAndReturn runs only when no layer is left.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.PlaybackRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Returning true marks the event as consumed, while returning false leaves it to other key
 * handlers.
 */
internal class FullScreenPlayerKeyHandler(
    private val isFromGuide: Boolean,
    private val player: ExoPlayer,
    private val originRect: Rect?,
    private val showAudioMenu: MutableState<Boolean>,
    private val audioButtonFocusRequester: FocusRequester,
    private val showSubtitleMenu: MutableState<Boolean>,
    private val subtitleButtonFocusRequester: FocusRequester,
    private val showCategoryOverlay: MutableState<Boolean>,
    private val rootFocusRequester: FocusRequester,
    private val showChannelInfo: MutableState<Boolean>,
    private val showNextEpisodeOverlay: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val viewModel: BrowseViewModel,
    private val request: PlaybackRequest,
    private val zoomScope: CoroutineScope,
    private val onClose: () -> Unit,
    private val closing: MutableState<Boolean>,
    private val handedBackToPreview: MutableState<Boolean>,
    private val zoomProgress: Animatable<Float, AnimationVector1D>,
    private val channelListState: MutableState<List<ContentItem>>,
    private val currentChannelId: String,
    private val controlsActivityTick: MutableState<Int>
) : Function1<KeyEvent, Boolean> {
    override operator fun invoke(event: KeyEvent): Boolean = handleKey(event)

    private fun handleKey(event: KeyEvent): Boolean {
        // Only KeyDown is acted on, and the matching KeyUp returns false, so each press runs once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
        Key.Back -> {
            // Checks run from the innermost layer outward, and only the first match acts. For
            // example, outside the guide with the audio menu and the controls both open, the first
            // Back closes the menu, the second hides the controls and the third closes the player.
            when {
                showAudioMenu.value -> {
                    closeAudioMenu(showAudioMenu, audioButtonFocusRequester)
                }
                showSubtitleMenu.value -> {
                    closeSubtitleMenu(showSubtitleMenu, subtitleButtonFocusRequester)
                }
                showCategoryOverlay.value -> {
                    closeOverlay(showCategoryOverlay, rootFocusRequester)
                }
                showChannelInfo.value -> {
                    showChannelInfo.value = false
                }
                showNextEpisodeOverlay.value -> {
                    showNextEpisodeOverlay.value = false
                    showControls.value = true
                }
                // Desde guía no se ocultan los controles: Back cierra y vuelve directamente.
                !isFromGuide && showControls.value -> {
                    hideControls(showControls, showAudioMenu, showSubtitleMenu, rootFocusRequester)
                }
                else -> {
                    // This branch is reached when nothing is open, or from the guide even while
                    // controls show. It hands the zoom animation, the scope and the closing flags
                    // to closeAndReturn.
                    closeAndReturn(
                        isFromGuide = isFromGuide,
                        originRect = originRect,
                        viewModel = viewModel,
                        player = player,
                        request = request,
                        zoomScope = zoomScope,
                        onClose = onClose,
                        closing = closing,
                        handedBackToPreview = handedBackToPreview,
                        zoomProgress = zoomProgress
                    )
                }
            }
            // Back is consumed in every branch, so it never reaches outer handlers.
            true
        }
        Key.DirectionUp -> {
            when {
                // Up hides the controls only when no audio or subtitle menu is open. With a menu
                // open the press falls through to false and is left unhandled here.
                !isFromGuide && showControls.value &&
                    !showAudioMenu.value &&
                    !showSubtitleMenu.value -> {
                    hideControls(showControls, showAudioMenu, showSubtitleMenu, rootFocusRequester)
                    true
                }
                isFromGuide && !showCategoryOverlay.value -> {
                    // In guide mode, Up calls switchRelative with step -1 and Down calls it with
                    // +1, both only while the category overlay is closed.
                    switchRelative(viewModel, channelListState, currentChannelId, showChannelInfo, -1)
                    true
                }
                else -> false
            }
        }
        Key.DirectionDown -> {
            when {
                // Down only reveals hidden controls, and once they are visible it returns false.
                !isFromGuide && !showControls.value -> {
                    showControls.value = true
                    true
                }
                isFromGuide && !showCategoryOverlay.value -> {
                    switchRelative(viewModel, channelListState, currentChannelId, showChannelInfo, +1)
                    true
                }
                else -> false
            }
        }
        Key.DirectionLeft -> {
            if (isFromGuide && !showCategoryOverlay.value) {
                // Channel info is cleared before the overlay opens, so this key never leaves both
                // shown.
                showChannelInfo.value = false
                showCategoryOverlay.value = true
                true
            } else false
        }
        // Right is consumed with no state change when opened from the guide with an origin rect
        // and no overlay; otherwise it returns false.
        Key.DirectionRight -> isFromGuide && originRect != null && !showCategoryOverlay.value
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            when {
                isFromGuide && !showCategoryOverlay.value -> {
                    showChannelInfo.value = true
                    true
                }
                !isFromGuide && !showControls.value -> {
                    // When the controls are hidden, one press toggles play/pause based on
                    // isPlaying and also reveals the controls. When they are visible the press
                    // returns false.
                    controlsActivityTick.value = controlsActivityTick.value + 1
                    if (player.isPlaying) player.pause() else player.play()
                    showControls.value = true
                    true
                }
                else -> false
            }
        }
        else -> false
        }
    }
}
