/*
 * Adapts a per-category key function into a lookup by position in the given category list.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Category

internal class ParentalCategoryChecklistKeyIndex(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
