/*
 * Shows a full-screen detail view for one movie or episode target, combining hero metadata
 * resolved with the view model's backdrop cache and a row of action buttons. On entry the screen
 * requests focus for its root, whose preview key handler sees Back before any child and calls
 * onClose. The play and restart buttons both go through detailScreenPlay, which picks the movie or
 * episode play method on the view model by the target's kind. The favorite button passes a
 * FavoriteEntry built from the target to the view model. DetailActionButton draws each action and
 * takes its colors from the focus state of its own interaction source.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvania.iptv.data.model.DetailTarget
import com.elvania.iptv.data.model.FavoriteEntry

/**
 * Detail screen for movies & series episodes.
 * Back closes it — handled via focusable + onPreviewKeyEvent.
 */
@Composable
fun DetailScreen(
    viewModel: BrowseViewModel,
    target: DetailTarget,
    onClose: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the screen enters composition, and runCatching swallows
    // any exception requestFocus throws, for example when the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // An entry already in progress turns the main button into "continue watching".
    val progress = viewModel.progressCache[target.contentId]
    // A missing cache entry gives a null progress, and the comparison with true turns that into
    // false, so unseen content shows the plain play label.
    val isInProgress = progress?.isInProgress == true
    val playLabel = if (isInProgress) "Continuar viendo" else "Reproducir"
    val isFavorite = viewModel.isFavorite(target.contentId)

    // Resolve plot metadata and backdrop with the cached backdrops; the poster
    // remains the fallback when no backdrop is available.
    val heroInfo = resolveMovieHeroInfo(
        kind = target.kind,
        id = target.id,
        backdropUrl = target.backdropUrl,
        durationMinutes = target.durationMinutes,
        plot = target.plot,
        cast = target.cast,
        director = target.director,
        genre = target.genre,
        backdropCache = viewModel.movieBackdropCache,
    )
    // A blank poster counts as no image: if the hero info has no backdrop and posterUrl is "",
    // backdropUrl ends up null.
    val backdropUrl = heroInfo.backdropUrl ?: target.posterUrl.takeIf { it.isNotBlank() }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                    // Returning true consumes the Back key-down so no child handles it; every
                    // other key returns false and reaches the focused button. A Back key-up is not
                    // consumed.
                    onClose(); true
                } else false
            },
    ) {
        // At a width of 480dp the screen counts as narrow and gets 20dp of padding; at 500dp or
        // more it gets 48dp.
        val isNarrow = maxWidth < 500.dp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isNarrow) 20.dp else 48.dp),
        ) {
            // weight(1f) gives the card all the height left after the spacer and the button row. A
            // blank plot is replaced with a fixed placeholder text.
            HeroInfoCard(
                title = target.title,
                plot = heroInfo.plot.ifBlank { "Sin sinopsis disponible." },
                cast = heroInfo.cast,
                director = heroInfo.director,
                genre = heroInfo.genre,
                year = target.year,
                durationMinutes = heroInfo.durationMinutes,
                backdropUrl = backdropUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                plotMaxLines = 6,
            )
            Spacer(Modifier.height(24.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The click lambda is remembered with target and viewModel as keys, so it is
                // rebuilt only when one of them changes. fromStart = false plays from the saved
                // position.
                DetailActionButton(
                    icon = Icons.Filled.PlayArrow,
                    label = playLabel,
                    onClick = remember(target, viewModel) { { target.detailScreenPlay(viewModel, fromStart = false) } },
                    autoFocus = true,
                )
                // The restart button appears only for content that is in progress, so other
                // content shows a single play button.
                if (isInProgress) {
                    DetailActionButton(
                        icon = Icons.Filled.Replay,
                        label = "Ver desde el principio",
                        onClick = remember(target, viewModel) { { target.detailScreenPlay(viewModel, fromStart = true) } },
                    )
                }
                // Targets whose canFavorite is false get no favorite button. The icon and label
                // show the action for the current state: remove when the target is already a
                // favorite, add otherwise.
                if (target.canFavorite) {
                    DetailActionButton(
                        icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        label = if (isFavorite) "Quitar de Favoritos" else "Agregar a Favoritos",
                        onClick = remember(viewModel, target) {
                            {
                                // The entry is built from the target's fields at click time, so it
                                // carries the id, title, poster and container extension.
                                viewModel.toggleFavorite(
                                    FavoriteEntry(
                                        contentId = target.contentId,
                                        kind = "movie",
                                        itemId = target.id,
                                        name = target.title,
                                        posterUrl = target.posterUrl,
                                        containerExtension = target.containerExtension,
                                    ),
                                )
                            }
                        },
                    )
                }
                // Cancelar calls the same onClose as the Back key, so both paths leave the screen
                // in the same way.
                DetailActionButton(
                    icon = Icons.Filled.Close,
                    label = "Cancelar",
                    onClick = onClose,
                )
            }
        }
    }
}

private fun DetailTarget.detailScreenPlay(viewModel: BrowseViewModel, fromStart: Boolean) {
    // Any kind other than "movie" goes to the episode path.
    if (kind == "movie") viewModel.playMovieFromDetail(this, fromStart)
    else viewModel.playEpisodeFromDetail(this, fromStart)
}

@Composable
fun DetailActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    autoFocus: Boolean = false,
) {
    // The same interaction source goes to clickable and to focusable, so the focus state read here
    // follows the focusable, and indication = null leaves the color change as the only focus
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // The order of modifiers matters: clip comes before background so the fill has rounded
    // corners, and padding comes last so the inner spacing sits inside the clickable and colored
    // area.
    Row(
        modifier = Modifier
            .autoFocus(autoFocus)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .focusable(interactionSource = interactionSource)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the label text beside the icon already names the
        // action.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isFocused) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            label,
            color = if (isFocused) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
