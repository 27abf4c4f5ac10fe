/*
 * Draws a TV program guide with a preview panel on top, a timeline header, and a lazy list of
 * channel rows whose program lanes all use one shared horizontal ScrollState, so the header and
 * every lane scroll together. A time maps to an x position as minutes since baseEpoch times
 * MINUTE_WIDTH, across a fixed 360-minute window. BrowseViewModel supplies the items, EPG cache,
 * focused and playing channels, and fullscreen state on each recomposition. Rows report focus,
 * clicks and EPG load requests back to it. Focus is moved with FocusRequesters for initial entry,
 * for restoring focus after fullscreen and for wrapping at either end of the list.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.elvania.iptv.R
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.EpgProgram
import com.elvania.iptv.ui.theme.PrimaryBlue

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Width of the timeline window in minutes (six hours). It yields 12 half-hour header slots and a
 * content width of 360 × 3dp = 1080dp.
 */
private const val TIMELINE_SPAN_MIN = 360
private val ROW_HEIGHT = 44.dp
private val HEADER_HEIGHT = 34.dp
private val CHANNEL_COL_WIDTH = 220.dp
/**
 * Horizontal scale for every time-based position and width. For example, a 30-minute program is
 * 90dp wide.
 */
private val MINUTE_WIDTH = 3.dp

@Composable
fun GuideScreenTv(viewModel: BrowseViewModel) {

    // Timeline starts at the beginning of the current half hour.
    val baseEpoch = remember {
        // Current time in epoch seconds.
        val now = System.currentTimeMillis() / 1000
        // Integer division floors to a multiple of 1800 seconds, so 10:47:12 becomes 10:30:00. It
        // is remembered, so it stays fixed while this screen remains composed.
        now / 1800 * 1800
    }
    // Minutes from baseEpoch to now, taken once when first composed. At 10:47:12 this gives about
    // 17.2, so the now line sits at about 51.6dp.
    val nowMinutes = remember {
        (System.currentTimeMillis() / 1000 - baseEpoch) / 60f
    }

    // The same ScrollState is passed to the header's and each row's horizontalScroll, which keeps
    // all lanes at the same horizontal offset.
    val timelineScroll = rememberScrollState()
    // Pixel width of the header's scroll viewport, set by onSizeChanged. It is 0 until the first
    // layout, and rows use it to cull programs.
    var viewportWidth by remember { mutableStateOf(0) }

    // Focus target of the first channel row.
    val guideEntryFocus = remember { FocusRequester() }
    // Focus target of the last channel row, used when wrapping up from the top.
    val guideLastRowFocus = remember { FocusRequester() }
    // One requester per item, rebuilt whenever the items list changes. Its indices line up with
    // itemsIndexed below.
    val rowFocusRequesters = remember(viewModel.items) {
        List(viewModel.items.size) { FocusRequester() }
    }
    // Scrolled programmatically when restoring or wrapping focus.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Lets the initial-focus logic run only once, even though the effect restarts each time items
    // changes.
    var guideEntryRequested by remember { mutableStateOf(false) }
    // Initial focus: the focused channel if it is still listed, otherwise the first row.
    LaunchedEffect(viewModel.items) {
        // Waits for the first non-empty list. The effect runs again when items changes, so an
        // empty first load just defers this step.
        if (viewModel.items.isEmpty() || guideEntryRequested) return@LaunchedEffect
        guideEntryRequested = true
        val remembered = viewModel.focusedChannel
        // The result is null when no channel is focused and -1 when the remembered channel is no
        // longer in the list. Both cases fall through to the first row.
        val targetIndex = remembered?.let { channel ->
            viewModel.items.indexOfFirst { it.id == channel.id }
        }
        if (targetIndex != null && targetIndex >= 0) {
            // Scrolling first composes the target row so its requester is attached. runCatching
            // absorbs the exception requestFocus throws on an unattached requester.
            listState.scrollToItem(targetIndex)
            runCatching { rowFocusRequesters[targetIndex].requestFocus() }
        } else {
            runCatching { guideEntryFocus.requestFocus() }
        }
    }

    // After fullscreen closes, scroll back to the focused channel and refocus its row.
    val fullScreenActive = viewModel.fullScreenPlayback != null
    // Records that fullscreen was open, so the restore below runs only on a true-to-false
    // transition and not on the first composition, where fullScreenActive starts false.
    var wasFullscreenPlaying by remember { mutableStateOf(false) }
    LaunchedEffect(fullScreenActive) {
        if (fullScreenActive) {
            wasFullscreenPlaying = true
        } else if (wasFullscreenPlaying) {
            wasFullscreenPlaying = false
            val targetIndex = viewModel.focusedChannel?.let { channel ->
                viewModel.items.indexOfFirst { it.id == channel.id }
            }
            if (targetIndex != null && targetIndex >= 0) {
                listState.scrollToItem(targetIndex)
                runCatching { rowFocusRequesters[targetIndex].requestFocus() }
            }
        }
    }

    // Pause inline playback when the guide leaves composition.
    DisposableEffect(Unit) {
        // Runs once when the guide leaves composition and toggles playback only if it is currently
        // on.
        onDispose { if (viewModel.inlinePlaying) viewModel.toggleInlinePlayback() }
    }

    Column(modifier = Modifier.fillMaxSize()) {

        // ── Preview panel ──────────────────────────────────────────────────
        val programs = viewModel.focusedChannel?.let { viewModel.epgCache[it.id] }
        // Null when no channel is focused, when its EPG is not cached, or when no program is
        // flagged as current.
        val nowProgram = programs?.firstOrNull { it.isNow }

        // No live preview while the fullscreen player is open.
        val previewUrl = if (!fullScreenActive) {
            // The preview plays the playing channel, not the focused one, so moving focus alone
            // does not change the stream.
            viewModel.playingChannel?.let { viewModel.buildPlaybackUrl(it) }
        } else {
            null
        }

        // The panel's clickable area calls expandGuidePreview, which is only enabled when a
        // previewUrl exists.
        GuidePreviewPanel(
            playingChannel = viewModel.playingChannel,
            focusedChannel = viewModel.focusedChannel,
            program = nowProgram,
            previewUrl = previewUrl,
            viewModel = viewModel,
            onFullScreen = viewModel::expandGuidePreview,
        )

        // Precedence is loading, then emptyMessage, then the grid, so an empty message is hidden
        // while a load is in progress.
        if (viewModel.itemsLoading) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (viewModel.emptyMessage != null) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    viewModel.emptyMessage.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
        } else {
            // ── Timeline header: channel corner + hour markers ─────────────
            Row(modifier = Modifier.fillMaxWidth().height(HEADER_HEIGHT).background(MaterialTheme.colorScheme.background)) {
                // The corner cell shows the date and time formatted once via remember. It does not
                // tick.
                Box(modifier = Modifier.width(CHANNEL_COL_WIDTH).fillMaxHeight().background(MaterialTheme.colorScheme.surface), contentAlignment = Alignment.CenterStart) {
                    val headerDate = remember {
                        SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).format(Date())
                    }
                    Text(
                        headerDate,
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                    )
                }
                // The header viewport. Its measured width becomes viewportWidth, which every row's
                // culling reads.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .horizontalScroll(timelineScroll)
                        .background(MaterialTheme.colorScheme.background)
                        .onSizeChanged { viewportWidth = it.width },
                ) {
                    // Fixed 1080dp content inside the scrolling viewport, matching each row's lane
                    // width, so the same scroll offset points at the same minute everywhere.
                    Box(modifier = Modifier.width(MINUTE_WIDTH * TIMELINE_SPAN_MIN).fillMaxHeight()) {
                        Row(modifier = Modifier.fillMaxHeight()) {
                            // i takes the values 0, 30, …, 330, giving 12 slots each 90dp wide.
                            // Each is labeled with baseEpoch plus i minutes, for example 10:30,
                            // 11:00 and so on.
                            for (i in 0 until TIMELINE_SPAN_MIN step 30) {
                                Box(
                                    modifier = Modifier.width(MINUTE_WIDTH * 30).fillMaxHeight(),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text(
                                        formatClock(baseEpoch + i * 60L),
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                        // Drawn in the header and again in each row at the same offset, forming
                        // one vertical line across the grid.
                        NowLine(nowMinutes)
                    }
                }
            }

            // ── Rows ───────────────────────────────────────────────────────
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    // Wrap focus from the first row to the last one and back.
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown ||
                            viewModel.items.isEmpty()
                        ) return@onPreviewKeyEvent false
                        // The wrap test relies on focusedChannel, which rows update through
                        // onChannelFocused when they gain focus.
                        val focusedId = viewModel.focusedChannel?.id
                        when (event.key) {
                            Key.DirectionUp -> {
                                // Preview handling sees the key before focus traversal. Returning
                                // true consumes it, so the default move does not compete with the
                                // wrap.
                                if (focusedId == viewModel.items.first().id) {
                                    scope.launch {
                                        // scrollToItem suspends, so this runs in a coroutine.
                                        // Scrolling composes the last row, letting
                                        // guideLastRowFocus attach before focus is requested.
                                        listState.scrollToItem(viewModel.items.lastIndex)
                                        runCatching { guideLastRowFocus.requestFocus() }
                                    }
                                    true
                                } else false
                            }
                            Key.DirectionDown -> {
                                if (focusedId == viewModel.items.last().id) {
                                    scope.launch {
                                        listState.scrollToItem(0)
                                        runCatching { guideEntryFocus.requestFocus() }
                                    }
                                    true
                                } else false
                            }
                            else -> false
                        }
                    },
                state = listState,
            ) {
                // Keying by id keeps each row's focus state and effects attached to its channel
                // when the list changes. LazyColumn requires these keys to be unique.
                itemsIndexed(viewModel.items, key = { _, item -> item.id }) { index, item ->
                    ChannelTimelineRow(
                        item = item,
                        programs = viewModel.epgCache[item.id],
                        loading = viewModel.isEpgLoading(item.id),
                        baseEpoch = baseEpoch,
                        nowMinutes = nowMinutes,
                        timelineScroll = timelineScroll,
                        viewportWidthPx = viewportWidth,
                        selected = item.id == viewModel.playingChannel?.id,
                        onFocused = { viewModel.onChannelFocused(item) },
                        onClick = { viewModel.onChannelSelected(item) },
                        ensureLoaded = { viewModel.ensureEpgLoaded(item) },
                        modifier = Modifier
                            .focusRequester(rowFocusRequesters[index])
                            .then(if (index == 0) Modifier.focusRequester(guideEntryFocus) else Modifier)
                            .then(
                                if (index == viewModel.items.lastIndex) Modifier.focusRequester(guideLastRowFocus)
                                else Modifier,
                            ),
                    )
                }
            }
        }
    }
}

@Composable
private fun NowLine(nowMinutes: Float) {
    // Hides the line when now falls outside the window, for example at -5 or at 400 minutes.
    if (nowMinutes < 0f || nowMinutes > TIMELINE_SPAN_MIN) return
    // Offset is minutes × 3dp, so 17.2 minutes gives about 51.6dp from the lane start.
    Box(
        Modifier
            .offset(x = MINUTE_WIDTH * nowMinutes)
            .width(2.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.primary),
    )
}

/**
 * Preview strip above the grid: the live preview of the playing channel (or its
 * poster when there is no preview) next to the focused channel's current program.
 */
@Composable
private fun GuidePreviewPanel(
    playingChannel: ContentItem?,
    focusedChannel: ContentItem?,
    program: EpgProgram?,
    previewUrl: String?,
    viewModel: BrowseViewModel,
    onFullScreen: () -> Unit,
) {
    // Text prefers the focused channel, while the poster and preview come from the playing
    // channel, so the two halves can show different channels.
    val shown = focusedChannel ?: playingChannel

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(190.dp)
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
    ) {
        // onGloballyPositioned comes before clip, so guidePreviewBounds is set to the preview's
        // bounds in root coordinates after each placement.
        val surfaceModifier = Modifier
            .width(254.dp)
            .fillMaxHeight()
            // Report where the preview sits on screen.
            .onGloballyPositioned { viewModel.guidePreviewBounds = it.boundsInRoot() }
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black)
            .then(if (previewUrl != null) Modifier.clickable(onClick = onFullScreen) else Modifier)
        // Shows the live player with a fullscreen hint when a URL exists, and a poster otherwise.
        Box(modifier = surfaceModifier, contentAlignment = Alignment.TopStart) {
            if (previewUrl != null) {
                LivePreviewPlayer(previewUrl, viewModel, Modifier.fillMaxSize())
                Icon(
                    imageVector = Icons.Default.Fullscreen,
                    contentDescription = "Pantalla completa",
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).size(20.dp),
                    tint = Color.White,
                )
            } else {
                // An empty posterUrl becomes null so the fallback placeholder is shown. error
                // covers a URL that fails to load.
                AsyncImage(
                    model = playingChannel?.posterUrl.orEmpty().ifEmpty { null },
                    contentDescription = playingChannel?.name,
                    modifier = Modifier.fillMaxSize(),
                    error = painterResource(R.drawable.poster_placeholder_wide),
                    fallback = painterResource(R.drawable.poster_placeholder_wide),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        Spacer(Modifier.width(16.dp))

        Column(
            modifier = Modifier.fillMaxHeight().weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Uses the program title, falls back to the channel name when the title is blank
                // or there is no program, and uses the fixed prompt when no channel exists.
                Text(
                    program?.title?.ifBlank { shown?.name } ?: shown?.name ?: "Elige un canal",
                    modifier = Modifier.weight(1f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Channel logo next to the title.
                if (shown != null && shown.posterUrl.isNotEmpty()) {
                    Spacer(Modifier.width(12.dp))
                    // Only shown when a non-empty posterUrl exists. It is drawn with Fit inside a
                    // 56dp tile.
                    AsyncImage(
                        model = shown.posterUrl,
                        contentDescription = shown.name,
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White.copy(alpha = 0.08f))
                            .padding(6.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            if (shown != null && program != null) {
                Spacer(Modifier.height(6.dp))
                // Duration uses integer division of seconds. For example, start 3600 and stop 7200
                // give 60 min, and a stop before the start is clamped to 0.
                Text(
                    "${program.startText} – ${program.stopText}" +
                        "   ·   ${((program.stopEpoch - program.startEpoch) / 60).coerceAtLeast(0)} min",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
                // The description line appears only when it has non-whitespace text and is cut to
                // three lines.
                if (program.description.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        program.description,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else if (shown != null) {
                Spacer(Modifier.height(6.dp))
                // A channel is known but has no current program, either because it has no cache or
                // because no program is flagged as now.
                Text(
                    "Sin datos de programación para este canal.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                )
            } else {
                Spacer(Modifier.height(6.dp))
                // Shown when neither a focused nor a playing channel exists.
                Text(
                    "Navega la lista y presiona OK para ver el canal en vivo.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                )
            }
            // The hint follows the same condition as the clickable modifier and the fullscreen
            // icon.
            if (previewUrl != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Presiona OK sobre la vista previa para verlo a pantalla completa.",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** One channel lane: focusable label cell on the left, its program timeline on the right. */
@Composable
private fun ChannelTimelineRow(
    item: ContentItem,
    programs: List<EpgProgram>?,
    loading: Boolean,
    baseEpoch: Long,
    nowMinutes: Float,
    timelineScroll: ScrollState,
    viewportWidthPx: Int,
    selected: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    ensureLoaded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable and focusable share this source, so collectIsFocusedAsState reflects the cell's
    // own focus.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val density = LocalDensity.current
    // ScrollState.value and the viewport width are in pixels, so culling converts them with this
    // factor.
    val minuteWidthPx = with(density) { MINUTE_WIDTH.toPx() }

    // Lazy EPG fetch, debounced so fast scrolling doesn't load every channel passed.
    LaunchedEffect(item.id) {
        // If the row leaves composition within 200ms, the effect is cancelled and ensureLoaded is
        // never called for it.
        delay(200)
        ensureLoaded()
    }
    // Reports only gaining focus. Losing focus calls nothing.
    LaunchedEffect(focused) {
        if (focused) onFocused()
    }

    Row(modifier = Modifier.fillMaxWidth().height(ROW_HEIGHT)) {
        // ── Channel cell (left column) ─────────────────────────────────────
        Box(
            modifier = modifier
                .width(CHANNEL_COL_WIDTH)
                .fillMaxHeight()
                .background(
                    when {
                        // Focus color wins over the selected color. A playing channel that is also
                        // focused shows the primary color.
                        focused -> MaterialTheme.colorScheme.primary
                        selected -> MaterialTheme.colorScheme.surfaceVariant
                        else -> MaterialTheme.colorScheme.surface
                    },
                )
                .clickable(interactionSource = source, indication = null, onClick = onClick)
                .focusable(interactionSource = source)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Bold marks the playing channel, and white text stays readable on the primary focus
            // background.
            Text(
                item.name,
                color = if (focused) Color.White else MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // ── Program timeline (shares the synced horizontal scroll) ─────────
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .horizontalScroll(timelineScroll)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // Same fixed width as the header content, so lanes stay aligned under the shared
            // scroll.
            Box(modifier = Modifier.width(MINUTE_WIDTH * TIMELINE_SPAN_MIN).fillMaxHeight()) {
                when {
                    // Loading is checked first, so any cached programs are hidden while a reload
                    // runs.
                    loading -> Box(Modifier.align(Alignment.CenterStart).padding(start = 12.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    }
                    programs.isNullOrEmpty() -> Text(
                        "Sin datos de programación",
                        modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                    )
                    else -> {
                        // Render only what's near the viewport instead of every program.
                        val visibleStart = timelineScroll.value / minuteWidthPx - 120f
                        // The visible range is in minutes with a 120-minute margin on each side.
                        // With 3px per minute, scroll 540 and viewport 1000 give roughly 60 to
                        // 633. Reading timelineScroll.value here recomposes the row as the user
                        // scrolls.
                        val visibleEnd = (timelineScroll.value + viewportWidthPx) / minuteWidthPx + 120f
                        for (program in programs) {
                            val start = (program.startEpoch - baseEpoch) / 60f
                            val end = (program.stopEpoch - baseEpoch) / 60f
                            // Skips a program only when its whole span lies outside the range, so
                            // partly visible programs are kept.
                            if (end < visibleStart || start > visibleEnd) continue
                            // ProgramBlock recomputes the same minutes and applies its own
                            // clamping to the window.
                            ProgramBlock(program, baseEpoch)
                        }
                    }
                }
                // Placed after the program blocks so it draws on top of them.
                NowLine(nowMinutes)
            }
        }
    }
}

@Composable
private fun ProgramBlock(program: EpgProgram, baseEpoch: Long) {
    val start = (program.startEpoch - baseEpoch) / 60f
    val end = (program.stopEpoch - baseEpoch) / 60f
    // Drops programs wholly outside the window, for example one ending exactly at baseEpoch (end =
    // 0).
    if (end <= 0f || start >= TIMELINE_SPAN_MIN) return
    val clampedStart = start.coerceAtLeast(0f)
    // The start is clamped to 0 and the end to 360, with a minimum width of 8 minutes. A program
    // running from -20 to 10 gets width 10 (30dp), and a 3-minute program gets 8 (24dp).
    val width = (end.coerceAtMost(TIMELINE_SPAN_MIN.toFloat()) - clampedStart).coerceAtLeast(8f)
    Box(
        modifier = Modifier
            .offset(x = MINUTE_WIDTH * clampedStart)
            .width(MINUTE_WIDTH * width)
            .fillMaxHeight()
            .padding(horizontal = 2.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(
                if (program.isNow) PrimaryBlue.copy(alpha = 0.7f) else MaterialTheme.colorScheme.surfaceVariant,
            )
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The title is cut to one line to fit the fixed row height.
        Text(
            program.title,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Converts epoch seconds to milliseconds and formats them as hours and minutes in the default
 * locale and time zone.
 */
private fun formatClock(epoch: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epoch * 1000))
