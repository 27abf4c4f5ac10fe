/*
 * Renders one poster cell per grid index, with a remembered ContentItemAction as its click
 * handler.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elvania.iptv.data.model.ContentItem

/**
 * Mobile-grid item renderer for the content screen.
 * Movies also show their saved playback progress.
 */
internal class MobileContentGridItems(
    private val items: List<ContentItem>,
    private val viewModel: BrowseViewModel,
) {
    @Composable
        operator fun invoke(gridScope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Remembered per item and view model, so recomposition keeps the same handler.
        val onClick = remember(item, viewModel) { ContentItemAction(item, viewModel) }
        PosterCell(
            item = item,
            onClick = onClick,
            entry = if (item.kind == "movie") {
                // Only movies look up saved progress, keyed by movieContentId. Every other kind
                // passes a null entry.
                viewModel.progressCache[viewModel.movieContentId(item)]
            } else null,
        )
    }
}
