/*
 * Turns each stored-item batch into at most twenty content items for one section, asking the view
 * model which categories are hidden.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.ItemEntity
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.Section
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filter hidden categories, then dedup by item id and normalized title, capped at 20.
 */
internal class FilteredItemsCollector(
    private val downstream: FlowCollector<List<ContentItem>>,
    private val vm: BrowseViewModel,
    private val section: Section,
) : FlowCollector<List<ItemEntity>> {
    override suspend fun emit(value: List<ItemEntity>) {
        // Each distinctBy keeps the first match in list order, and the cap applies last; so 25
        // entries with 3 hidden still yield 20.
        val visible = value.filter { !vm.isHidden(section.key, it.categoryId) }
            .distinctBy { it.itemId }
            .distinctBy { normalizeTitle(it.name) }
            .take(20)
        downstream.emit(visible.map { vm.itemEntityToContentItem(it) })
    }
}
