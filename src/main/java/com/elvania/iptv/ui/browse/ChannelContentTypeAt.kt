package com.elvania.iptv.ui.browse

// Maps a lazy list index to the content type of the item at that index.
class ChannelContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the type function sees the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
