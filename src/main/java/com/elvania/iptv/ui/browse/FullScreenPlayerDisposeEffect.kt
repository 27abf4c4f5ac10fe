/*
 * Adapts fullScreenPlayerDisposeEffect to the DisposableEffect block signature. It captures the
 * player, the controls and closing flags, the progress and position state, the request, and the
 * four origin-rect states.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.elvania.iptv.data.model.PlaybackRequest

class FullScreenPlayerDisposeEffect(
    val player: ExoPlayer,
    val showControls: MutableState<Boolean>,
    val closing: MutableState<Boolean>,
    val progress: MutableState<Float>,
    val positionMs: MutableState<Long>,
    val isFromGuide: Boolean,
    val viewModel: BrowseViewModel,
    val request: PlaybackRequest,
    val originLeft: MutableState<Float>,
    val originTop: MutableState<Float>,
    val originWidth: MutableState<Float>,
    val originHeight: MutableState<Float>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The DisposableEffectScope goes last, and the result returned by
     * fullScreenPlayerDisposeEffect is what Compose later disposes.
     */
    override operator fun invoke(scope: DisposableEffectScope): DisposableEffectResult = fullScreenPlayerDisposeEffect(
        player,
        showControls,
        closing,
        progress,
        positionMs,
        isFromGuide,
        viewModel,
        request,
        originLeft,
        originTop,
        originWidth,
        originHeight,
        scope
    )
}
