/*
 * Turns each database emission into at most five promo items, dropping hidden categories and
 * repeats by id and by normalized title. It then asks the view model to load backdrops for the
 * movie entries.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.ItemEntity
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.FlowCollector

internal class PromoItemsCollector(
    private val viewModel: BrowseViewModel
) : FlowCollector<List<ItemEntity>> {
    override suspend fun emit(value: List<ItemEntity>) {
        val items: List<ContentItem> = value
            .filter { !viewModel.isHidden(it.sectionKey, it.categoryId) }
            .distinctBy { it.itemId }
            .distinctBy { normalizeTitle(it.name) }
            .take(5)
            .map { viewModel.itemEntityToContentItem(it) }

        viewModel.promoItems = items
        items.filter { it.kind == "movie" }.forEach { viewModel.ensureMovieBackdropLoaded(it) }
    }
}
