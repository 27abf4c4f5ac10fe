package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Section

/**
 * Section rail: item key from index and section.
 */
class SectionItemKey(
    private val key: (index: Int, item: Section) -> Any,
    private val items: List<Section>,
) : Function1<Int, Any> {
    /**
     * The index must be in range; key receives both index and section.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
