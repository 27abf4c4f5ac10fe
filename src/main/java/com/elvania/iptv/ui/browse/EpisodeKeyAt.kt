/*
 * Maps an episode grid index to the key of items[index].
 */
package com.elvania.iptv.ui.browse

internal class EpisodeKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
