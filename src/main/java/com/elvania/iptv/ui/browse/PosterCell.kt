/*
 * Draws one browse-grid poster tile: a rounded, cropped image whose shape and placeholder depend
 * on whether the item is live, plus an optional name caption and a watched or progress overlay
 * driven by a ProgressEntry. Focus and click handling are attached only when a click callback is
 * given. The focusable and clickable modifiers share one interaction source, and the border reads
 * its focus state from that source. The caller's modifier sizes the poster box itself, not the
 * outer column.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elvania.iptv.R
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.ProgressEntry

/** Contenido en vivo lleva imagen 4:3 incluida; el resto lleva imagen vertical 9:16 con nombre sobrepuesto. */
fun ContentItem.isWidePoster(): Boolean = kind == "live"

/**
 * Renders one tile. With no onClick the tile cannot take focus, so onFocusChanged is never called
 * and the border stays at zero width. Passing a null entry hides both overlays.
 */
@Composable
fun PosterCell(
    item: ContentItem,
    modifier: Modifier = Modifier,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    entry: ProgressEntry? = null,
) {
    // Drives the aspect ratio, the placeholder drawable and whether the caption is drawn.
    val wide = item.isWidePoster()
    val placeholderRes = if (wide) R.drawable.poster_placeholder_wide else R.drawable.poster_placeholder
    // El borde de foco se aplica sobre el propio póster (no la fila entera).
    val posterInteraction = remember { MutableInteractionSource() }
    // Stays false unless focusMod is attached, because nothing else emits focus interactions into
    // posterInteraction.
    val posterFocused by posterInteraction.collectIsFocusedAsState()
    // onFocusChanged sits before focusable so it observes that node's focus and reports each
    // change to the caller. The clickable has no indication, so the focus border is the only
    // visual feedback.
    val focusMod = if (onClick != null) {
        Modifier
            .onFocusChanged { onFocusChanged?.invoke(it.isFocused) }
            .focusable(interactionSource = posterInteraction)
            .clickable(interactionSource = posterInteraction, indication = null, onClick = onClick)
    } else Modifier

    // La tarjeta solo contiene el póster.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Width comes from the caller or the grid and height follows the ratio. A 90dp-wide
        // vertical cell is 160dp tall (90 × 16 / 9), and a 120dp-wide live cell is 90dp tall (120
        // × 3 / 4). The border is drawn inside the clipped shape.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .aspectRatio(if (wide) 4f / 3f else 9f / 16f)
                .clip(RoundedCornerShape(8.dp))
                .then(focusMod)
                .border(
                    width = if (posterFocused) 3.dp else 0.dp,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(8.dp),
                )
                .background(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // An empty URL becomes null, so Coil gets no address to request. Placeholder and error
            // use the same shape-matched drawable, so loading, failure and a missing URL all look
            // alike.
            AsyncImage(
                model = item.posterUrl.ifEmpty { null },
                contentDescription = item.name,
                modifier = Modifier.fillMaxWidth(),
                placeholder = painterResource(id = placeholderRes),
                error = painterResource(id = placeholderRes),
                contentScale = ContentScale.Crop,
            )
            // Live tiles skip this caption because their image already includes the name.
            if (!wide) {
                // Nombre compacto sobre la imagen (máx 2 líneas).
                Text(
                    text = item.name,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Overlay de progreso/visto: icono arriba a la derecha o barra en la parte inferior.
            if (entry != null && entry.isWatched) {
                // Watched is checked first, so an entry that is both watched and in progress shows
                // only the check icon.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Visto",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp)
                        .size(20.dp)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(50))
                        .padding(2.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            } else if (entry != null && entry.isInProgress) {
                // A dim 3dp track along the bottom edge. On vertical posters it is drawn after the
                // caption, so it sits over the caption's lower strip.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Color.Black.copy(alpha = 0.4f)),
                ) {
                    // Fills entry.fraction of the track's width. For example, 0.25 on a 90dp-wide
                    // track gives a 22.5dp bar.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(entry.fraction)
                            .background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
        }
    }
}
