package com.elvania.iptv.ui.browse

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.elvania.iptv.data.model.PlaybackRequest

/**
 * Listener de eventos de reproducción ExoPlayer
 */
class PlaybackListener(
    private val isPlayingState: MutableState<Boolean>,
    private val reconnectAttemptsState: MutableState<Int>,
    private val reconnectingState: MutableState<Boolean>,
    private val tracksState: MutableState<Tracks>,
    private val isFromGuide: Boolean,
    private val viewModel: BrowseViewModel,
    private val request: PlaybackRequest,
    private val isBufferingState: MutableState<Boolean>,
    private val showNextEpisodeOverlayState: MutableState<Boolean>,
    private val errorTickState: MutableState<Int>
) : Player.Listener {

    /**
     * Indica si ExoPlayer está reproduciendo contenido
     */
    override fun onIsPlayingChanged(playing: Boolean) {
        // Pause and buffering set false but leave the reconnect counters untouched.
        isPlayingState.value = playing
        // Resetear contadores de reconexión al confirmar que ExoPlayer reproduce
        if (playing) {
            reconnectAttemptsState.value = 0
            reconnectingState.value = false
        }
    }

    /**
     * Detecta cambios en las pistas disponibles
     */
    override fun onTracksChanged(newTracks: Tracks) {
        tracksState.value = newTracks
    }

    /**
     * Detecta cambios en el estado de reproducción (buffering, ready, ended)
     */
    override fun onPlaybackStateChanged(state: Int) {
        // IDLE counts as buffering too, so the indicator also shows before preparation and after
        // an error stops playback.
        isBufferingState.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
        // Solo mostrar el overlay de siguiente episodio al terminar, si hay uno disponible
        if (state == Player.STATE_ENDED && !isFromGuide) {
            // The returned item is only checked for presence; guide playback never reaches this.
            val nextItem = viewModel.peekNextEpisode(request.contentId)
            if (nextItem != null) {
                showNextEpisodeOverlayState.value = true
            }
        }
    }

    /**
     * Gestiona errores de reproducción incrementando el contador de errores
     */
    override fun onPlayerError(error: PlaybackException) {
        // Each error yields a new value, so repeated errors still change the state and are
        // observed.
        errorTickState.value = errorTickState.value + 1
    }
}
