/*
 * Keeps the view model's category list in step with the local database for one section, and the
 * collect calls suspend for as long as their flows keep emitting. Movie and series sections merge
 * the stored categories with a watch-history flow and put smart categories first, while other
 * sections show only the stored categories. Hidden categories are dropped on every emission. When
 * no category is selected, the item list is cleared and an empty-state message is chosen.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.local.CategoryEntity
import com.elvania.iptv.data.model.CATEGORY_HISTORY
import com.elvania.iptv.data.model.CATEGORY_RECENT
import com.elvania.iptv.data.model.Category
import com.elvania.iptv.data.model.Section
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

internal class LoadCategoriesAction(
    private val section: Section,
    private val viewModel: BrowseViewModel
) {
    suspend operator fun invoke() {
        if (section.key == "movie" || section.key == "series") {
            // Movies and series get the smart categories, with "Historial" only when there is history
            val historyFlow: Flow<Boolean> = if (section.key == "movie") {
                viewModel.syncRepository.dao.observeMovieHistory().map { it.isNotEmpty() }
            } else {
                viewModel.syncRepository.dao.observeSeriesHistory().map { it.isNotEmpty() }
            }
            // combine emits again whenever either flow emits, so new history rebuilds the list
            // even when the categories themselves have not changed.
            combine(
                viewModel.syncRepository.dao.observeCategories(section.key),
                historyFlow
            ) { cats: List<CategoryEntity>, hasHistory -> Pair(cats, hasHistory) }.collect { (cats, hasHistory) ->
                viewModel.categoriesLoading = false
                viewModel.categories = buildList {
                    if (hasHistory) add(Category(CATEGORY_HISTORY, "Historial"))
                    // "Recién agregadas" is always added, so for movies and series the list is
                    // never empty even when every stored category is hidden.
                    add(Category(CATEGORY_RECENT, "Recién agregadas"))
                    cats
                        .filterNot { viewModel.isHidden(section.key, it.categoryId) }
                        .forEach { add(Category(it.categoryId, it.name)) }
                }
                if (viewModel.selectedCategoryId == null) {
                    viewModel.items = emptyList()
                    // Since the smart category keeps the list non-empty, this branch always yields
                    // "Elige una categoría." for movies and series.
                    viewModel.emptyMessage =
                        if (viewModel.categories.isEmpty()) if (viewModel.syncing) "Sincronizando catálogo..." else "No hay categorías disponibles." else "Elige una categoría."
                }
            }
        } else {
            // There are no smart categories here, so hiding every category or having none stored
            // leads to the syncing or "no categories" message.
            viewModel.syncRepository.dao.observeCategories(section.key).collect { cats ->
                viewModel.categoriesLoading = false
                viewModel.categories = cats
                    .filterNot { viewModel.isHidden(section.key, it.categoryId) }
                    .map { Category(it.categoryId, it.name) }
                if (viewModel.selectedCategoryId == null) {
                    viewModel.items = emptyList()
                    viewModel.emptyMessage =
                        if (viewModel.categories.isEmpty()) if (viewModel.syncing) "Sincronizando catálogo..." else "No hay categorías disponibles." else "Elige una categoría."
                }
            }
        }
    }
}
