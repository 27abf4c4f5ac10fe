/*
 * Wraps a source flow so every emitted item batch reaches the caller already converted to content
 * items.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.ItemEntity
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Map DB items → [ContentItem] list. */
internal class ItemContentFlow(
    private val source: Flow<List<ItemEntity>>,
    private val vm: BrowseViewModel,
) : Flow<List<ContentItem>> {
    override suspend fun collect(collector: FlowCollector<List<ContentItem>>) {
        // Creates a new wrapping collector for each collection and suspends until the source
        // completes.
        source.collect(ItemContentCollector(collector, vm))
    }
}
