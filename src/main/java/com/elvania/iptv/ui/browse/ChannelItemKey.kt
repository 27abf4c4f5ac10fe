/*
 * Lazy-list key provider that passes the caller's key function both the index and the item at that
 * index.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.ContentItem

class ChannelItemKey(
    private val key: Function2<Int, ContentItem, Any>,
    private val items: List<ContentItem>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
