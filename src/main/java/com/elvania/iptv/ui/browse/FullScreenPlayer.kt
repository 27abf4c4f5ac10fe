/*
 * Plays a stream full screen with Media3's ExoPlayer inside Compose, either taking over the guide
 * preview's player for the same URL or building its own. The composable keeps a set of remembered
 * state holders that its effects, the key handler and the top-level helpers below all read and
 * write. A one-second poll drives the position and progress, and an error counter drives
 * reconnects with growing delays. Track changes reapply the saved language preferences, and an
 * inactivity timer hides the controls. From the guide, zoomProgress moves the picture between the
 * preview's rectangle and full screen, both when opening and when closing back into the preview.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.PlaybackRequest
import com.elvania.iptv.data.remote.APP_USER_AGENT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Reconnects tried after stream errors before the error stays on screen. */
private const val MAX_RECONNECT_ATTEMPTS = 5

/**
 * Reproductor a pantalla completa de [request]. Desde la guía toma el player de la vista previa,
 * cambia de canal con arriba/abajo y abre las categorías con izquierda.
 */
@Composable
fun FullScreenPlayer(
    viewModel: BrowseViewModel,
    request: PlaybackRequest,
    channelListState: MutableState<List<ContentItem>>,
    showChannelInfo: MutableState<Boolean>,
) {
    // Needed only when a new player has to be built below.
    val context = LocalContext.current
    // Guide playback differs throughout this screen: the controls start hidden and are never
    // drawn, progress is not recorded, and the picture zooms from the preview.
    val isFromGuide = viewModel.sections[viewModel.selectedSectionIndex].key == "guide"
    // Null outside the guide, and zoomProgress then starts at 1, so there is no opening zoom.
    val originRect = if (isFromGuide) viewModel.guidePreviewBounds else null
    // Built once per entry into composition. A preview player claimed for the same URL is used as
    // it is, with no new media item or prepare. Otherwise a new player gets an HTTP source that
    // sends APP_USER_AGENT and follows redirects between http and https.
    val player = remember {
        (if (isFromGuide) viewModel.claimPreviewPlayerIfMatching(request.url) else null)
            ?: ExoPlayer.Builder(context)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(
                        DefaultHttpDataSource.Factory()
                            .setUserAgent(APP_USER_AGENT)
                            .setAllowCrossProtocolRedirects(true),
                    ),
                )
                .build()
                .also { exo ->
                    exo.setMediaItem(MediaItem.fromUri(request.url), request.resumePositionMs)
                    // The media item is set with the resume position before prepare, so loading
                    // starts from that point. playWhenReady then starts playback once enough is
                    // buffered.
                    exo.prepare()
                    exo.playWhenReady = true
                }
    }
    // Seeded from the player itself, so a claimed preview player that is already playing shows the
    // right state at once.
    val isPlaying = remember { mutableStateOf(player.isPlaying) }
    val isBuffering = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf(player.currentTracks) }
    // Counts the retries made since the reconnect effect started; it is capped at
    // MAX_RECONNECT_ATTEMPTS.
    val reconnectAttempts = remember { mutableStateOf(0) }
    val reconnecting = remember { mutableStateOf(false) }
    val showNextEpisodeOverlay = remember { mutableStateOf(false) }
    // Counter handed to the listener. The reconnect effect restarts whenever it changes, and 0
    // means no error has been seen.
    val errorTick = remember { mutableStateOf(0) }
    // The controls start visible only for playback that did not come from the guide.
    val showControls = remember { mutableStateOf(!isFromGuide) }
    val showAudioMenu = remember { mutableStateOf(false) }
    val showSubtitleMenu = remember { mutableStateOf(false) }
    val showCategoryOverlay = remember { mutableStateOf(false) }
    // Stops closeAndReturn from running twice while the shrink animation is in flight.
    val closing = remember { mutableStateOf(false) }
    // Set once the player has been registered back with the preview, and passed to the effect that
    // owns the player's lifetime.
    val handedBackToPreview = remember { mutableStateOf(false) }
    // Any change restarts the five-second hide timer; touch() in PlayerControls bumps it.
    val controlsActivityTick = remember { mutableStateOf(0) }
    val overlayCategoryId = remember { mutableStateOf(viewModel.selectedCategoryId) }
    val progress = remember { mutableStateOf(0f) }
    val positionMs = remember { mutableStateOf(0L) }
    // The preview's rectangle, seeded when the screen opens. An originWidth of 0 turns the zoom
    // transform off.
    val originLeft = remember { mutableStateOf(0f) }
    val originTop = remember { mutableStateOf(0f) }
    val originWidth = remember { mutableStateOf(0f) }
    val originHeight = remember { mutableStateOf(0f) }
    // 0 draws the picture at the preview's rectangle and 1 draws it full screen.
    val zoomProgress = remember { Animatable(if (originRect != null) 0f else 1f) }
    // Scope for the shrink animation, which closeAndReturn starts outside composition.
    val zoomScope = rememberCoroutineScope()
    val rootFocusRequester = remember { FocusRequester() }
    val audioButtonFocusRequester = remember { FocusRequester() }
    val subtitleButtonFocusRequester = remember { FocusRequester() }
    // Empty when no channel is playing, so no list entry matches it.
    val currentChannelId = viewModel.playingChannel?.id.orEmpty()

    // Remembered so that one listener instance is kept across recompositions and added once for
    // the player.
    val listener = remember {
        PlaybackListener(
            isPlaying, reconnectAttempts, reconnecting, tracks, isFromGuide, viewModel, request,
            isBuffering, showNextEpisodeOverlay, errorTick,
        )
    }
    // Keyed on the player, which is remembered, so this runs once per entry. The listener is
    // attached before the rest of the setup.
    DisposableEffect(player) {
        player.addListener(listener)
        PlayerDisposableEffect(isFromGuide, request, player, viewModel, listener, handedBackToPreview)
    }
    DisposableEffect(
        player,
        effect = FullScreenPlayerDisposeEffect(
            player, showControls, closing, progress, positionMs, isFromGuide, viewModel, request,
            originLeft, originTop, originWidth, originHeight,
        ),
    )
    // runCatching absorbs the exception requestFocus throws when the requester is not attached
    // yet. Outside the guide zoomProgress is already 1, so the animation ends at once.
    LaunchedEffect(Unit) {
        runCatching { rootFocusRequester.requestFocus() }
        zoomProgress.animateTo(1f, tween(250))
    }
    // Position, the seek bar and the saved progress follow the player while it plays.
    LaunchedEffect(player) {
        // Runs until the effect is cancelled when the screen leaves. For example, 30,000 ms into a
        // 120,000 ms stream gives a progress of 0.25. An unknown duration, which ExoPlayer reports
        // as a negative value, leaves the progress unchanged.
        while (true) {
            positionMs.value = player.currentPosition
            if (player.duration > 0) progress.value = player.currentPosition.toFloat() / player.duration
            // Progress is saved only for playback outside the guide and only while actually
            // playing.
            if (!isFromGuide && player.isPlaying) {
                viewModel.trackProgress(request.contentId, player.currentPosition, player.duration)
            }
            delay(1_000)
        }
    }
    // Reconnects after a stream error, waiting a little longer each time.
    LaunchedEffect(errorTick.value) {
        // Tick 0 is the effect's first run with no error yet. Once five attempts are used, the
        // reconnecting flag clears and the error text takes over.
        if (errorTick.value == 0 || reconnectAttempts.value >= MAX_RECONNECT_ATTEMPTS) {
            reconnecting.value = false
            return@LaunchedEffect
        }
        reconnecting.value = true
        reconnectAttempts.value += 1
        // The wait grows linearly: 2 s before the first attempt, 4 s before the second, up to 10 s
        // before the fifth. Because the effect is keyed on errorTick, a new error during the wait
        // cancels it and starts over with the next count.
        delay(2_000L * reconnectAttempts.value)
        // After an error the player has to be prepared again before it can play.
        player.prepare()
        player.play()
    }
    // The saved audio and subtitle choices apply as soon as the stream's tracks are known.
    LaunchedEffect(tracks.value) {
        // The first run sees no tracks yet, so the preferences wait for a real track list.
        if (tracks.value.isEmpty) return@LaunchedEffect
        val prefs = viewModel.audioSubtitlePrefs
        // These are preferences, not overrides, so the player picks the track that matches the
        // saved language. Subtitles are disabled when the saved choice is off.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(prefs.audioLanguage)
            .setPreferredTextLanguage(prefs.subtitleLanguage)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !prefs.subtitlesEnabled)
            .build()
    }
    // Controls hide after five seconds without activity, unless a track menu is open.
    LaunchedEffect(showControls.value, controlsActivityTick.value, showAudioMenu.value, showSubtitleMenu.value) {
        // An open track menu stops the timer. Any change to the keys restarts the full five-second
        // wait.
        if (!showControls.value || showAudioMenu.value || showSubtitleMenu.value) return@LaunchedEffect
        delay(5_000)
        hideControls(showControls, showAudioMenu, showSubtitleMenu, rootFocusRequester)
    }
    // On opening, the category of the playing channel is used, falling back to the last overlay
    // category, and its channels are requested.
    LaunchedEffect(showCategoryOverlay.value) {
        if (!showCategoryOverlay.value) return@LaunchedEffect
        val categoryId = viewModel.resolveCategoryIdForChannel(currentChannelId) ?: overlayCategoryId.value
        overlayCategoryId.value = categoryId
        categoryId?.let { viewModel.ensureOverlayChannelsLoaded(it) }
    }

    val onClose: () -> Unit = { viewModel.closePlayer() }
    // Gets all of the screen's state so keys can switch channels, open menus and overlays, and
    // close the player.
    val keyHandler = FullScreenPlayerKeyHandler(
        isFromGuide, player, originRect, showAudioMenu, audioButtonFocusRequester, showSubtitleMenu,
        subtitleButtonFocusRequester, showCategoryOverlay, rootFocusRequester, showChannelInfo,
        showNextEpisodeOverlay, showControls, viewModel, request, zoomScope, onClose, closing,
        handedBackToPreview, zoomProgress, channelListState, currentChannelId, controlsActivityTick,
    )

    // onPreviewKeyEvent sees each key before focused children such as buttons do. The
    // focusRequester comes before focusable so that it attaches to this focus target.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .onPreviewKeyEvent(keyHandler)
            .focusable()
            // A tap on the picture brings the controls back, as a key does.
            .pointerInput(Unit) { detectTapGestures { showControls.value = true } },
    ) {
        // The view's own controller is turned off because this screen draws its own controls.
        // update binds the player again if the view is reused.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    this.player = player
                }
            },
            update = { it.player = player },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // From the guide the picture grows out of the preview's rectangle.
                    val p = zoomProgress.value
                    // Without an origin width, or before layout gives a size, the picture is left
                    // as it is. Scaling from the top-left corner keeps the picture's corner on the
                    // preview's corner. For example, a 480-wide preview on a 1920-wide screen
                    // gives scaleX 0.25 at p=0, 0.625 at p=0.5 and 1 at p=1, while translationX
                    // shrinks from originLeft to 0.
                    if (originWidth.value > 0f && size.width > 0f) {
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = originWidth.value / size.width + (1f - originWidth.value / size.width) * p
                        scaleY = originHeight.value / size.height + (1f - originHeight.value / size.height) * p
                        translationX = originLeft.value * (1f - p)
                        translationY = originTop.value * (1f - p)
                    }
                },
        )
        // The error text shows only once retries are used up and none is running. Otherwise a
        // spinner shows while buffering or reconnecting.
        if (errorTick.value > 0 && reconnectAttempts.value >= MAX_RECONNECT_ATTEMPTS && !reconnecting.value) {
            Text("No se pudo reproducir este contenido.", color = Color.White, modifier = Modifier.align(Alignment.Center))
        } else if (isBuffering.value || reconnecting.value) {
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                if (reconnecting.value) Text("Reconectando...", color = Color.White)
            }
        }
        // Guide playback never draws these controls, even if showControls is set by a tap.
        if (showControls.value && !isFromGuide) {
            PlayerControls(
                request = request,
                player = player,
                isPlaying = isPlaying.value,
                progress = progress.value,
                positionMs = positionMs.value,
                tracks = tracks.value,
                audioButtonFocusRequester = audioButtonFocusRequester,
                subtitleButtonFocusRequester = subtitleButtonFocusRequester,
                showAudioMenu = showAudioMenu,
                showSubtitleMenu = showSubtitleMenu,
                controlsActivityTick = controlsActivityTick,
                viewModel = viewModel,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        // The programme marked as current in the cached EPG of the playing channel. Without a
        // channel, the request's title is shown instead.
        if (showChannelInfo.value) {
            val channel = viewModel.playingChannel
            val now = channel?.let { viewModel.epgCache[it.id] }?.firstOrNull { it.isNow }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(32.dp)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(16.dp),
            ) {
                Text(channel?.name ?: request.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                now?.let { Text("${it.startText} – ${it.stopText}  ${it.title}", color = Color.White, fontSize = 14.sp) }
            }
        }
        // The button shows only when a next episode exists. Clicking it hides the panel before the
        // next episode starts.
        if (showNextEpisodeOverlay.value) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(32.dp)
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(16.dp),
            ) {
                Text(
                    "Siguiente: ${viewModel.peekNextEpisode(request.contentId)?.label.orEmpty()}",
                    color = Color.White,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(8.dp))
                if (viewModel.hasNextEpisode(request.contentId)) {
                    Button(
                        onClick = {
                            showNextEpisodeOverlay.value = false
                            viewModel.playNextEpisode(request.contentId)
                        },
                        modifier = Modifier.autoFocus(),
                    ) { Text("Ver siguiente episodio") }
                }
            }
        }
        // A channel picked here replaces the up/down list, and focus goes back to the root.
        if (showCategoryOverlay.value) {
            CategoryOverlay(
                viewModel = viewModel,
                overlayCategoryId = overlayCategoryId,
                onPickChannel = FullScreenPlayerChannelPick(
                    viewModel, channelListState, overlayCategoryId, rootFocusRequester, showCategoryOverlay,
                ),
                currentChannelId = currentChannelId,
                modifier = Modifier.align(Alignment.CenterStart),
            )
        }
    }
}

/**
 * Bottom bar with the title, progress and buttons. The Audio and Subtitle buttons appear only when
 * the stream has tracks of that kind.
 */
@Composable
private fun PlayerControls(
    request: PlaybackRequest,
    player: ExoPlayer,
    isPlaying: Boolean,
    progress: Float,
    positionMs: Long,
    tracks: Tracks,
    audioButtonFocusRequester: FocusRequester,
    subtitleButtonFocusRequester: FocusRequester,
    showAudioMenu: MutableState<Boolean>,
    showSubtitleMenu: MutableState<Boolean>,
    controlsActivityTick: MutableState<Int>,
    viewModel: BrowseViewModel,
    modifier: Modifier = Modifier,
) {
    // Both option lists are rebuilt from the current tracks on every recomposition.
    val audioOptions = trackOptions(tracks, C.TRACK_TYPE_AUDIO)
    val subtitleOptions = trackOptions(tracks, C.TRACK_TYPE_TEXT)
    val prefs = viewModel.audioSubtitlePrefs
    // Bumping the tick restarts the hide timer in FullScreenPlayer.
    fun touch() { controlsActivityTick.value = controlsActivityTick.value + 1 }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(24.dp),
    ) {
        Text(request.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // The progress bar and times are shown only when the duration is known.
        if (player.duration > 0) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            Text("${formatTime(positionMs)} / ${formatTime(player.duration)}", color = Color.White, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Toggles on the player's live state rather than on the isPlaying snapshot.
            Button(onClick = { touch(); if (player.isPlaying) player.pause() else player.play() }, modifier = Modifier.autoFocus()) {
                Text(if (isPlaying) "Pausa" else "Reproducir")
            }
            if (audioOptions.isNotEmpty()) {
                OutlinedButton(
                    onClick = { touch(); showSubtitleMenu.value = false; showAudioMenu.value = true },
                    modifier = Modifier.focusRequester(audioButtonFocusRequester),
                ) { Text("Audio") }
            }
            if (subtitleOptions.isNotEmpty()) {
                OutlinedButton(
                    onClick = { touch(); showAudioMenu.value = false; showSubtitleMenu.value = true },
                    modifier = Modifier.focusRequester(subtitleButtonFocusRequester),
                ) { Text("Subtítulos") }
            }
        }
        if (showAudioMenu.value) {
            // Labels use the track's language or a 1-based "Pista" number. option!! holds because
            // the audio list never contains null. The choice becomes an override, its language is
            // saved with the subtitle preferences unchanged, and focus returns to the Audio
            // button.
            TrackMenu(audioOptions.map<TrackOption, Pair<String, TrackOption?>> { (it.language ?: "Pista ${it.trackIndex + 1}") to it }) { option ->
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(option!!.group.mediaTrackGroup, option.trackIndex))
                    .build()
                viewModel.saveAudioSubtitlePrefs(option.language, prefs.subtitlesEnabled, prefs.subtitleLanguage)
                closeAudioMenu(showAudioMenu, audioButtonFocusRequester)
            }
        }
        if (showSubtitleMenu.value) {
            // Null at the head stands for turning subtitles off.
            val choices = listOf<Pair<String, TrackOption?>>("Desactivados" to null) +
                subtitleOptions.map { (it.language ?: "Pista ${it.trackIndex + 1}") to it }
            TrackMenu(choices) { option ->
                val builder = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, option == null)
                // Null disables the text type. Any other choice enables it and overrides it with
                // that track.
                option?.let { builder.setOverrideForType(TrackSelectionOverride(it.group.mediaTrackGroup, it.trackIndex)) }
                player.trackSelectionParameters = builder.build()
                // With no option, or a track without a language, the saved subtitle language keeps
                // its old value.
                viewModel.saveAudioSubtitlePrefs(prefs.audioLanguage, option != null, option?.language ?: prefs.subtitleLanguage)
                closeSubtitleMenu(showSubtitleMenu, subtitleButtonFocusRequester)
            }
        }
    }
}

@Composable
private fun TrackMenu(choices: List<Pair<String, TrackOption?>>, onChoose: (TrackOption?) -> Unit) {
    // Only the first choice takes focus, so the D-pad lands on it when the menu opens.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 12.dp)) {
        items(choices.size) { index ->
            val (label, option) = choices[index]
            SideItem(label, selected = false, onClick = { onChoose(option) }, modifier = Modifier.autoFocus(index == 0))
        }
    }
}

/** The guide's category overlay: its categories, and the channels of the chosen one. */
@Composable
private fun CategoryOverlay(
    viewModel: BrowseViewModel,
    overlayCategoryId: MutableState<String?>,
    onPickChannel: (ContentItem, List<ContentItem>) -> Unit,
    currentChannelId: String,
    modifier: Modifier = Modifier,
) {
    // Empty while no category is chosen or its channels are not cached yet.
    val channels = overlayCategoryId.value?.let { viewModel.overlayChannelsCache[it] }.orEmpty()
    // Recomputed whenever the channel list changes; it is -1 when the playing channel is not in
    // the list.
    val currentIndex = remember(channels) { mutableStateOf(channels.indexOfFirst { it.id == currentChannelId }) }
    Row(
        modifier = modifier
            .fillMaxHeight()
            .background(Color.Black.copy(alpha = 0.85f))
            .padding(16.dp),
    ) {
        LazyColumn(modifier = Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by category id. Clicking a category selects it and requests its channels, and
            // the selected one takes focus.
            items(viewModel.categories, key = { it.id }) { category ->
                SideItem(
                    category.name,
                    selected = category.id == overlayCategoryId.value,
                    onClick = {
                        overlayCategoryId.value = category.id
                        viewModel.ensureOverlayChannelsLoaded(category.id)
                    },
                    modifier = Modifier.autoFocus(category.id == overlayCategoryId.value),
                )
            }
        }
        Spacer(Modifier.width(16.dp))
        // A spinner replaces the channel list while the chosen category is loading.
        if (overlayCategoryId.value?.let { viewModel.isOverlayChannelsLoading(it) } == true) {
            CircularProgressIndicator()
        } else {
            val cells = ChannelItemContent(channels, onPickChannel, channels, currentIndex)
            LazyColumn(modifier = Modifier.width(160.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keys by channel id, adapted through ChannelItemKey to the index-only form.
                items(channels.size, key = ChannelItemKey({ _, channel -> channel.id }, channels)) { index ->
                    with(cells) { Content(index) }
                }
            }
        }
    }
}

/**
 * Every track of every group of the given type becomes an option. trackIndex is the track's
 * position within its own group.
 */
private fun trackOptions(tracks: Tracks, type: Int): List<TrackOption> =
    tracks.groups.filter { it.type == type }.flatMap { group ->
        (0 until group.length).map { TrackOption(group, it, group.getTrackFormat(it).language) }
    }

/**
 * Negative times show as 0:00. For example, 125,400 ms gives 125 s and "2:05". Minutes never roll
 * over into hours, so 3,725,000 ms gives "62:05".
 */
private fun formatTime(ms: Long): String {
    val total = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(total / 60, total % 60)
}

/**
 * Focus goes back to the Audio button. runCatching covers a requester that is not attached.
 */
internal fun closeAudioMenu(showAudioMenu: MutableState<Boolean>, audioButtonFocusRequester: FocusRequester) {
    showAudioMenu.value = false
    runCatching { audioButtonFocusRequester.requestFocus() }
}

/**
 * Focus goes back to the Subtitle button, just as closeAudioMenu does for audio.
 */
internal fun closeSubtitleMenu(showSubtitleMenu: MutableState<Boolean>, subtitleButtonFocusRequester: FocusRequester) {
    showSubtitleMenu.value = false
    runCatching { subtitleButtonFocusRequester.requestFocus() }
}

/**
 * Focus goes back to the root, which takes the keys again.
 */
internal fun closeOverlay(showCategoryOverlay: MutableState<Boolean>, rootFocusRequester: FocusRequester) {
    showCategoryOverlay.value = false
    runCatching { rootFocusRequester.requestFocus() }
}

/** Hides the controls with their menus and gives focus back to the player, which takes the keys. */
internal fun hideControls(
    showControls: MutableState<Boolean>,
    showAudioMenu: MutableState<Boolean>,
    showSubtitleMenu: MutableState<Boolean>,
    rootFocusRequester: FocusRequester,
) {
    // Both menus are closed as well, so they are not open the next time the controls appear.
    showControls.value = false
    showAudioMenu.value = false
    showSubtitleMenu.value = false
    runCatching { rootFocusRequester.requestFocus() }
}

/**
 * Closes the player. From the guide the picture shrinks back into the preview, which gets the same
 * running player instead of opening the stream again.
 */
internal fun closeAndReturn(
    isFromGuide: Boolean,
    originRect: Rect?,
    viewModel: BrowseViewModel,
    player: ExoPlayer,
    request: PlaybackRequest,
    zoomScope: CoroutineScope,
    onClose: () -> Unit,
    closing: MutableState<Boolean>,
    handedBackToPreview: MutableState<Boolean>,
    zoomProgress: Animatable<Float, AnimationVector1D>,
) {
    // The guard stays set until the screen is disposed, so repeated back presses are ignored.
    if (closing.value) return
    closing.value = true
    // Outside the guide, or with no rectangle to shrink into, the player closes at once.
    if (!isFromGuide || originRect == null) {
        onClose()
        return
    }
    // The preview gets the player for this URL before onClose, so the same playing player is ready
    // for it when this screen goes.
    zoomScope.launch {
        zoomProgress.animateTo(0f, tween(250))
        viewModel.registerPreviewPlayer(player, request.url)
        handedBackToPreview.value = true
        onClose()
    }
}

/** Steps [delta] channels through the current list, wrapping at either end. */
internal fun switchRelative(
    viewModel: BrowseViewModel,
    channelListState: MutableState<List<ContentItem>>,
    currentChannelId: String,
    showChannelInfo: MutableState<Boolean>,
    delta: Int,
) {
    // For example, with 10 channels, index 0 and delta -1 gives 9. If the playing channel is not
    // in the list (index -1), +1 gives 0 and -1 gives 8. The channel info is then shown.
    val channels = channelListState.value
    if (channels.isEmpty()) return
    val index = channels.indexOfFirst { it.id == currentChannelId }
    val next = Math.floorMod(index + delta, channels.size)
    viewModel.switchToChannel(channels[next])
    showChannelInfo.value = true
}

/** A channel picked in the category overlay: its category's channels become the up/down list. */
internal fun fullScreenPlayerChannelPick(
    viewModel: BrowseViewModel,
    channelListState: MutableState<List<ContentItem>>,
    overlayCategoryId: MutableState<String?>,
    rootFocusRequester: FocusRequester,
    showCategoryOverlay: MutableState<Boolean>,
    channel: ContentItem,
    channels: List<ContentItem>,
) {
    // The picked channel's category list becomes the up/down list before the overlay closes and
    // the switch happens.
    channelListState.value = channels
    closeOverlay(showCategoryOverlay, rootFocusRequester)
    viewModel.switchToChannel(channel)
}

/**
 * Seeds the player screen's state when it opens: the current position and, from the guide, the
 * preview's rectangle that the picture zooms out of. On leaving, the controls and the zoom are
 * reset.
 */
internal fun fullScreenPlayerDisposeEffect(
    player: ExoPlayer,
    showControls: MutableState<Boolean>,
    closing: MutableState<Boolean>,
    progress: MutableState<Float>,
    positionMs: MutableState<Long>,
    isFromGuide: Boolean,
    viewModel: BrowseViewModel,
    request: PlaybackRequest,
    originLeft: MutableState<Float>,
    originTop: MutableState<Float>,
    originWidth: MutableState<Float>,
    originHeight: MutableState<Float>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Takes the larger of the player's position and the resume point. For example, a new player
    // reporting 0 with a resume point of 90,000 ms shows 90,000 at once.
    positionMs.value = player.currentPosition.coerceAtLeast(request.resumePositionMs)
    // The rectangle is taken only from the guide, and only if the preview has bounds.
    viewModel.guidePreviewBounds?.takeIf { isFromGuide }?.let { bounds ->
        originLeft.value = bounds.left
        originTop.value = bounds.top
        originWidth.value = bounds.width
        originHeight.value = bounds.height
    }
    // Resetting closing lets a later close run again. An originWidth of 0 turns the zoom transform
    // off for the next entry.
    return scope.onDispose {
        showControls.value = false
        closing.value = false
        progress.value = 0f
        originWidth.value = 0f
    }
}
