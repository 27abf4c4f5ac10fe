package com.elvania.iptv.ui.browse

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.elvania.iptv.data.model.PlaybackRequest

class FullScreenPlayerDisposeEffect(
    val player: ExoPlayer,
    val firstState: MutableState<Boolean>,
    val secondState: MutableState<Boolean>,
    val thirdState: MutableState<Float>,
    val fourthState: MutableState<Long>,
    val flag: Boolean,
    val model: BrowseViewModel,
    val request: PlaybackRequest,
    val fifthState: MutableState<Float>,
    val sixthState: MutableState<Float>,
    val seventhState: MutableState<Float>,
    val eighthState: MutableState<Float>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The returned result's dispose callback runs when the effect leaves composition or its keys
     * change, so teardown of the player and these states belongs there.
     */
    override operator fun invoke(scope: DisposableEffectScope): DisposableEffectResult = fullScreenPlayerDisposeEffect(
        player,
        firstState,
        secondState,
        thirdState,
        fourthState,
        flag,
        model,
        request,
        fifthState,
        sixthState,
        seventhState,
        eighthState,
        scope
    )
}
