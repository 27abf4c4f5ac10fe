/*
 * Binds one category to a selection callback as a no-argument click handler that reports the
 * category's id.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.Category

internal class CategoryClickAction(
    private val onSelectCategory: (String) -> Unit,
    private val category: Category,
) : () -> Unit {
    override fun invoke() = select()

    private fun select() {
        onSelectCategory(category.id)
    }
}
