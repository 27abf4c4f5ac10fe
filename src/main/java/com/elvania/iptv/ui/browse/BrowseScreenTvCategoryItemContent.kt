/*
 * Renders one category row of the TV browse list, reading the category at the given index and
 * passing its name, selection state and handlers to SideItem. Clicking selects the category
 * through the view model; when selectOnFocus is set, gaining focus selects it too, but only while
 * openSeries is null.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.elvania.iptv.data.model.Category

internal class BrowseScreenTvCategoryItemContent(
  private val items: List<Category>,
  private val viewModel: BrowseViewModel,
  private val selectedCategoryFocusRequester: FocusRequester,
  private val firstCategoryFocusRequester: FocusRequester,
  private val selectOnFocus: Boolean,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val category = items[index]
    val selected = category.id == viewModel.selectedCategoryId
    val name = category.name
    val onClick: () -> Unit = remember(viewModel, category) {
        { viewModel.selectCategory(category.id) }
    }
    // The selected row takes the selected-category requester ahead of index 0, so when the first
    // category is selected no row gets firstCategoryFocusRequester.
    val modifier = when {
        selected -> Modifier.focusRequester(selectedCategoryFocusRequester)
        index == 0 -> Modifier.focusRequester(firstCategoryFocusRequester)
        else -> Modifier
    }
    // Focusing a category selects it, unless a series is open.
    val onFocus: (() -> Unit)? = when {
        selectOnFocus -> remember(viewModel, category) {
      {
        if (viewModel.openSeries == null) viewModel.selectCategory(category.id)
      }
    }
        else -> null
    }
    SideItem(name, selected, onClick, modifier, onFocus)
  }
}
