/*
 * Content-type provider for a lazy list that returns null for every index, so all rows share one
 * content type.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.ContentItem

class ChannelItemContentType(private val items: List<ContentItem>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
