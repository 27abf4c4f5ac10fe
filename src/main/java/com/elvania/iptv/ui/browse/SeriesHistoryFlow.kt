/*
 * Exposes a series-history source as a flow of content items by routing each collection through
 * the series-history mapping collector.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.SeriesHistoryEntity
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Series watch history → [ContentItem] list.
 */
internal class SeriesHistoryFlow(
    private val source: Flow<List<SeriesHistoryEntity>>,
) : Flow<List<ContentItem>> {
    override suspend fun collect(collector: FlowCollector<List<ContentItem>>) {
        // Suspends until the source completes.
        source.collect(SeriesHistoryCollector(collector))
    }
}
