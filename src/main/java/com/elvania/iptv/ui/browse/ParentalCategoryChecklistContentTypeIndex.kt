/*
 * Adapts a per-category content-type function into a lookup by position in the given category
 * list.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Category

internal class ParentalCategoryChecklistContentTypeIndex(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
