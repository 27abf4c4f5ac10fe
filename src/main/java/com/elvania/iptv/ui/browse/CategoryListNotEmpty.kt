/*
 * Suspending check that returns true when the category list has any element.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Category

internal class CategoryListNotEmpty : suspend (List<Category>) -> Boolean {
  override suspend fun invoke(categories: List<Category>): Boolean = categories.isNotEmpty()
}
