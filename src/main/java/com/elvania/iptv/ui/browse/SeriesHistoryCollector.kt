/*
 * Maps each batch of series watch-history rows to content items tagged as series, keeping order
 * and count.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.SeriesHistoryEntity
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Series watch history → [ContentItem] list.
 */
internal class SeriesHistoryCollector(
    private val downstream: FlowCollector<List<ContentItem>>,
) : FlowCollector<List<SeriesHistoryEntity>> {
    override suspend fun emit(value: List<SeriesHistoryEntity>) {
        // The series id, name and poster come from the row, while the container extension is
        // always set to an empty string.
        downstream.emit(
            value.map { entity ->
                ContentItem(
                    kind = "series",
                    id = entity.seriesId,
                    name = entity.name,
                    posterUrl = entity.posterUrl,
                    containerExtension = "",
                )
            }
        )
    }
}
