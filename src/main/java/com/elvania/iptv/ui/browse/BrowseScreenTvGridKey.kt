/*
 * Adapts an (index, item) key function to an index-only one by looking up the grid item.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.ContentItem

internal class BrowseScreenTvGridKey(
  private val key: ((Int, ContentItem) -> Any),
  private val items: List<ContentItem>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(index, items[index])
}
