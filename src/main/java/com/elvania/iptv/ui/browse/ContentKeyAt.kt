/*
 * Maps a grid index to the key of items[index].
 */
package com.elvania.iptv.ui.browse

internal class ContentKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
