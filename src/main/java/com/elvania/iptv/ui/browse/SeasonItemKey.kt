/*
 * Turns a per-season key function into a lookup by position in the held season list.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.SeasonUi

/**
 * Season list item keys.
 */
class SeasonItemKey(
    private val key: Function1<SeasonUi, Any>,
    private val items: List<SeasonUi>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
