package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.ContentItem

internal class BrowseScreenTvGridContentType(
  private val items: List<ContentItem>,
) : Function1<Int, Any?> {
  // All items share the same content type.
  override operator fun invoke(index: Int): Any? {
    // An out-of-range index still throws here before null is returned.
    items[index]
    return null
  }
}
