/*
 * Renders one category row of a lazy list by its index, reading the category from the list it was
 * built with and showing the category's name in a rounded, clickable surface row. A click runs a
 * CategoryClickAction, which passes the category's id to the selection callback.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvania.iptv.data.model.Category

class CategoryRowItem(
    private val items: List<Category>,
    private val onSelectCategory: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or this lookup throws.
        val category = items[index]
        // Remembered with the callback and category as keys, so recomposition reuses one handler
        // object until either changes.
        val onClick = remember(onSelectCategory, category) {
            CategoryClickAction(onSelectCategory, category)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f gives the name all width the row has left after padding.
            Text(
                text = category.name,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
            )
        }
    }
}
