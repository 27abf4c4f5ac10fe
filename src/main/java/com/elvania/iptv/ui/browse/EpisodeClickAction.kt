package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.EpisodeUi

/** Episode-row click for the mobile episodes screen. */
internal class EpisodeClickAction(
    private val viewModel: BrowseViewModel,
    private val row: EpisodeUi,
) : () -> Unit {
    /**
     * Each click opens detail for the row captured when this action was built.
     */
    override fun invoke() {
        viewModel.openEpisodeDetail(row)
    }
}
