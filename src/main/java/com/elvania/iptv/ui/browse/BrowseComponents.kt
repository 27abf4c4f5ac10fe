package com.elvania.iptv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elvania.iptv.R
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.MovieBackdropInfo
import com.elvania.iptv.data.model.Section

/** Requests focus once, when first composed, if [enabled]. */
fun Modifier.autoFocus(enabled: Boolean = true): Modifier = if (!enabled) this else composed {
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    focusRequester(requester)
}

/** A focusable, clickable row that turns primary while focused. */
@Composable
private fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onFocus: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    focused -> MaterialTheme.colorScheme.primary
                    selected -> MaterialTheme.colorScheme.surfaceVariant
                    else -> MaterialTheme.colorScheme.surface
                },
            )
            .onFocusChanged { if (it.isFocused) onFocus?.invoke() }
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .focusable(interactionSource = source)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) { content() }
}

/** One entry of the TV sections rail. */
@Composable
fun SectionCard(section: Section, onClick: () -> Unit, selected: Boolean = false) {
    FocusCard(onClick = onClick, selected = selected) {
        Text(section.title, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2)
    }
}

/** One category of the TV categories column; [onFocus] runs when it gains focus. */
@Composable
fun SideItem(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFocus: (() -> Unit)? = null,
) {
    FocusCard(onClick = onClick, modifier = modifier, selected = selected, onFocus = onFocus) {
        Text(
            name,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A channel's logo in the full-screen category overlay, outlined while selected. */
@Composable
fun ChannelLogoCell(channel: ContentItem, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(120.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(if (selected) 2.dp else 0.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AsyncImage(
            model = channel.posterUrl.ifEmpty { null },
            contentDescription = channel.name,
            modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f),
            placeholder = painterResource(R.drawable.poster_placeholder_wide),
            error = painterResource(R.drawable.poster_placeholder_wide),
            fallback = painterResource(R.drawable.poster_placeholder_wide),
            contentScale = ContentScale.Fit,
        )
        Text(channel.name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * For movies the cached get_vod_info details win over the list's fields; any blank one falls back
 * to what the item already had.
 */
fun resolveMovieHeroInfo(
    kind: String,
    id: String,
    backdropUrl: String,
    durationMinutes: Int,
    plot: String,
    cast: String,
    director: String,
    genre: String,
    backdropCache: Map<String, MovieBackdropInfo>,
): ResolvedHeroInfo {
    val cached = if (kind == "movie") backdropCache[id] else null
    fun pick(fromCache: String?, own: String) = fromCache?.takeIf { it.isNotBlank() } ?: own
    return ResolvedHeroInfo(
        backdropUrl = pick(cached?.backdropUrl, backdropUrl).takeIf { it.isNotBlank() },
        durationMinutes = cached?.durationMinutes?.takeIf { it > 0 } ?: durationMinutes,
        plot = pick(cached?.plot, plot),
        cast = pick(cached?.cast, cast),
        director = pick(cached?.director, director),
        genre = pick(cached?.genre, genre),
    )
}

/** Backdrop with the title and details over it: the movie detail and the home promo hero. */
@Composable
fun HeroInfoCard(
    title: String,
    plot: String,
    cast: String,
    director: String,
    genre: String,
    year: String,
    durationMinutes: Int,
    backdropUrl: String?,
    modifier: Modifier = Modifier,
    plotMaxLines: Int = 3,
) {
    Box(modifier = modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface)) {
        if (backdropUrl != null) {
            AsyncImage(
                model = backdropUrl,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(20.dp),
        ) {
            Text(title, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 2, color = Color.White)
            val facts = listOf(
                year,
                if (durationMinutes > 0) "$durationMinutes min" else "",
                genre,
            ).filter { it.isNotBlank() }
            if (facts.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(facts.joinToString("  ·  "), fontSize = 13.sp, color = Color.White.copy(alpha = 0.8f))
            }
            Spacer(Modifier.height(10.dp))
            Text(plot, fontSize = 14.sp, maxLines = plotMaxLines, overflow = TextOverflow.Ellipsis, color = Color.White)
            if (cast.isNotBlank()) Text("Reparto: $cast", fontSize = 12.sp, maxLines = 1, color = Color.White.copy(alpha = 0.8f))
            if (director.isNotBlank()) Text("Dirección: $director", fontSize = 12.sp, maxLines = 1, color = Color.White.copy(alpha = 0.8f))
        }
    }
}
