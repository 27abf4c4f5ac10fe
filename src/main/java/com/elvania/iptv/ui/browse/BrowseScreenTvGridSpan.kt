/*
 * Adapts a span function that takes scope, index and content item to the scope-and-index form a
 * lazy grid expects, fetching the item from items by index.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.elvania.iptv.data.model.ContentItem

internal class BrowseScreenTvGridSpan(
  private val span: ((LazyGridItemSpanScope, Int, ContentItem) -> GridItemSpan),
  private val items: List<ContentItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override
  operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index,
      items[index])
}
