package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.ItemEntity
import com.elvania.iptv.data.model.ContentItem
import com.elvania.iptv.data.model.Section
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filter hidden categories, then dedup by item id and normalized title, capped at 20.
 */
internal class FilteredItemsFlow(
    private val source: Flow<List<ItemEntity>>,
    private val vm: BrowseViewModel,
    private val section: Section,
) : Flow<List<ContentItem>> {
    override suspend fun collect(collector: FlowCollector<List<ContentItem>>) {
        // A fresh FilteredItemsCollector is built per collection. vm and section pass through, so
        // each emission reads the hidden set as it stands at that moment.
        source.collect(FilteredItemsCollector(collector, vm, section))
    }
}
