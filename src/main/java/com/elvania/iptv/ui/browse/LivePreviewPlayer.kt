/*
 * Plays a stream URL in a control-less PlayerView. It reuses the ExoPlayer held by the view model
 * when that player's stored URL matches. Otherwise it releases that player and builds a new one
 * with a custom HTTP data source. Either way, the chosen player is registered back on the view
 * model with its URL. When the composable leaves composition, the player is released unless the
 * view model reports it as claimed, and it is then forgotten; a lifecycle observer pauses it on
 * ON_STOP.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.elvania.iptv.data.remote.APP_USER_AGENT

@Composable
fun LivePreviewPlayer(
    url: String,
    viewModel: BrowseViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on url, so a new URL runs this block again, while a recomposition with the same URL
    // keeps the remembered player.
    val player = remember(url) {
        val cached = viewModel.previewPlayer
        if (cached != null && viewModel.previewPlayerUrl == url) {
            cached
        } else {
            // A cached player for a different URL is released before its replacement is built, so
            // it does not keep playing alongside the new one.
            cached?.let { old ->
                old.release()
                viewModel.forgetPreviewPlayer(old)
            }
            // Cross-protocol redirects let a stream move between http and https, and both the
            // connect and read timeouts are 15 seconds.
            val http = DefaultHttpDataSource.Factory()
                .setUserAgent(APP_USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
            val mediaSourceFactory = DefaultMediaSourceFactory(http)
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()
                .also { exo ->
                    exo.setMediaItem(MediaItem.fromUri(url))
                    exo.prepare()
                    exo.playWhenReady = true
                }
        }.also { fresh ->
            viewModel.registerPreviewPlayer(fresh, url)
        }
    }

    // Release the preview player when this composable leaves composition
    // unless another part of the app claimed ownership.
    DisposableEffect(player) {
        onDispose {
            // Checking the claim first lets a player handed elsewhere keep playing; the view model
            // forgets it in both cases.
            if (!viewModel.wasPreviewPlayerClaimed(player)) {
                player.release()
            }
            viewModel.forgetPreviewPlayer(player)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(player, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Pausing rather than releasing keeps the player usable if the screen starts
                // again.
                player.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // The preview has no controls and takes no focus or clicks, leaving them to the
                // surrounding UI.
                useController = false
                this.player = player
                isFocusable = false
                isClickable = false
            }
        },
        update = { view ->
            view.player = player
        },
        modifier = modifier.fillMaxSize()
    )
}
