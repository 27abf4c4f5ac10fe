/*
 * Ends a player session on disposal: saves progress for non-guide content, detaches the listener,
 * and releases the player unless the preview took it back.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.elvania.iptv.data.model.PlaybackRequest

/**
 * Efecto Compose disposable para el reproductor
 */
class PlayerDisposableEffect(
    private val isFromGuide: Boolean,
    private val request: PlaybackRequest,
    private val player: ExoPlayer,
    private val viewModel: BrowseViewModel,
    private val listener: PlaybackListener,
    private val handedBackToPreviewState: MutableState<Boolean>
) : DisposableEffectResult {

    override fun dispose() {
        // Skips guide playback, blank ids and unknown or zero durations, which would give
        // meaningless progress.
        if (!isFromGuide && request.contentId.isNotBlank() && player.duration > 0) {
            viewModel.trackProgress(
                request.contentId,
                player.currentPosition,
                player.duration,
                true
            )
        }
        // Removed in both branches, so a player kept by the preview no longer updates this
        // screen's state.
        player.removeListener(listener)
        // Si ya fue cedido de vuelta a la preview, no liberar
        if (!handedBackToPreviewState.value) {
            player.release()
        }
    }
}
