package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.ContentItem

/**
 * Mobile-grid item click dispatcher. Routes series → series detail,
 * live → play directly, and movies → movie detail.
 */
internal class ContentItemAction(
    private val item: ContentItem,
    private val viewModel: BrowseViewModel,
) : () -> Unit {
    override fun invoke() {
        // Any other kind matches no branch, so the click does nothing.
        when (item.kind) {
            "series" -> viewModel.openSeriesDetail(item)
            "movie" ->  viewModel.openMovieDetail(item)
            "live" -> {
                viewModel.playLive(item)
            }
        }
    }
}
