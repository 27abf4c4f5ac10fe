package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.CATEGORY_HISTORY
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.Flow

/**
 * Collects the items of the selected category and updates the loading state,
 * the item list and the empty message.
 */
internal suspend fun BrowseViewModel.collectCategoryItems(
    itemsFlow: Flow<List<ContentItem>>,
    categoryId: String,
) {
    // Runs for as long as the flow keeps emitting. Each emission replaces the whole list and ends
    // the loading state.
    itemsFlow.collect { loaded ->
        itemsLoading = false
        items = loaded
        emptyMessage = if (items.isEmpty()) {
            // History gets its own empty message.
            if (categoryId == CATEGORY_HISTORY) {
                "Todavía no viste nada acá."
            } else {
                "Sin resultados en esta categoría."
            }
        } else {
            null
        }
    }
}
