/*
 * A key function that returns null for every category it is given.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Category

internal object ParentalCategoryChecklistNoKey : (Category) -> Any? {
    override fun invoke(item: Category): Any? = null
}
