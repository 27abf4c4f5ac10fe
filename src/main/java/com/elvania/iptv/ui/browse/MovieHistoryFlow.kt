/*
 * Exposes a movie-history source as a flow of content items by routing each collection through the
 * movie-history mapping collector.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.MovieHistoryEntity
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Movie watch history → [ContentItem] list.
 */
internal class MovieHistoryFlow(
    private val source: Flow<List<MovieHistoryEntity>>,
) : Flow<List<ContentItem>> {
    override suspend fun collect(collector: FlowCollector<List<ContentItem>>) {
        // Suspends until the source completes.
        source.collect(MovieHistoryCollector(collector))
    }
}
