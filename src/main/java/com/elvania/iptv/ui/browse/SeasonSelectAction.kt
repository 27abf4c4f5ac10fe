/*
 * Bundles a view model and one season into a no-argument callback that passes that season to
 * selectSeason.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.SeasonUi

/**
 * Click em uma temporada: seleciona.
 */
internal class SeasonSelectAction(
    private val viewModel: BrowseViewModel,
    private val season: SeasonUi,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.selectSeason(season)
    }
}
