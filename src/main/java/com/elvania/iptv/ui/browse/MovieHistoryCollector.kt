/*
 * Maps each batch of movie watch-history rows to content items tagged as movies, keeping order and
 * count.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.MovieHistoryEntity
import com.elvania.iptv.data.model.ContentItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Movie watch history → [ContentItem] list.
 */
internal class MovieHistoryCollector(
    private val downstream: FlowCollector<List<ContentItem>>,
) : FlowCollector<List<MovieHistoryEntity>> {
    override suspend fun emit(value: List<MovieHistoryEntity>) {
        // Every field comes straight from the row, including the stored container extension, so no
        // view model is needed, unlike the item collectors.
        downstream.emit(
            value.map { entity ->
                ContentItem(
                    kind = "movie",
                    id = entity.movieId,
                    name = entity.name,
                    posterUrl = entity.posterUrl,
                    containerExtension = entity.containerExtension,
                )
            }
        )
    }
}
