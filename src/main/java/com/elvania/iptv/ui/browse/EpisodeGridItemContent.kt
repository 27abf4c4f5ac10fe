/*
 * Draws one episode cell in a lazy grid: a rounded 16:9 tile that reacts to taps, a 4 dp gap, then
 * the episode label. The caller passes an index, and the episode at that position supplies both
 * the label and the click action.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvania.iptv.data.model.EpisodeUi

class EpisodeGridItemContent(
    private val items: List<EpisodeUi>,
    private val viewModel: BrowseViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws IndexOutOfBoundsException, so the grid's
        // item count must match this list.
        val ep = items[index]
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Keyed on view model and episode, so recompositions reuse one callback object until
            // either changes.
            val onClick =
                remember(viewModel, ep) {
                    EpisodeClickAction(viewModel, ep)
                }
            // Height follows width: a 320 dp wide tile is 180 dp tall. Clipping comes first, so
            // the fill and the tap ripple keep the 8 dp corners.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(onClick = onClick),
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = ep.label,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
