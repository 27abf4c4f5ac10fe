package com.elvania.iptv.ui.browse

// Maps a lazy list index to the key of the item at that index.
class CategoryKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key function sees the item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
