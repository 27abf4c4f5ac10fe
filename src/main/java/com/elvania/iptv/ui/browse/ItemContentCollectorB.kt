package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.ItemEntity
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.FlowCollector

/** Map DB items → [ContentItem] list. */
internal class ItemContentCollectorB(
    private val downstream: FlowCollector<List<ContentItem>>,
    private val vm: BrowseViewModel,
) : FlowCollector<List<ItemEntity>> {
    override suspend fun emit(value: List<ItemEntity>) {
        // No filtering or cap here. Every row maps to one item, order is kept, and an empty list
        // still emits.
        downstream.emit(value.map { vm.itemEntityToContentItem(it) })
    }
}
