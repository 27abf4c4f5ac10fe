/*
 * Adapts an (index, category) key function to an index-only one by looking up the category.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Category

internal class BrowseScreenTvCategoryKey(
  private val key: ((Int, Category) -> Any),
  private val items: List<Category>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(index, items[index])
}
