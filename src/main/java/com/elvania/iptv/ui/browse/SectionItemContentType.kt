package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Section

/**
 * Section rail: no content type per item.
 */
class SectionItemContentType(
    private val items: List<Section>,
) : Function1<Int, Any?> {
    /**
     * A bad index still throws here; otherwise the result is always null.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
