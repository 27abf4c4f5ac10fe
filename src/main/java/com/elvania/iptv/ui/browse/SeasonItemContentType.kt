/*
 * Adapts a per-season content-type function into a lookup by position in the held season list.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.SeasonUi

/**
 * Season list item content type.
 */
class SeasonItemContentType(
    private val contentType: Function1<SeasonUi, Any?>,
    private val items: List<SeasonUi>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
