package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Category

internal class BrowseScreenTvCategoryContentType(
  private val items: List<Category>,
) : Function1<Int, Any?> {
  // All categories share the same content type.
  override operator fun invoke(index: Int): Any? {
    // An out-of-range index still throws here before null is returned.
    items[index]
    return null
  }
}
