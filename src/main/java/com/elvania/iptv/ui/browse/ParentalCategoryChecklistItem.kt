/*
 * Draws one row of a category checklist, where a ticked box means the category's id is in the
 * shared hidden set. Tapping anywhere on the row replaces that set with a new one that adds or
 * drops the id, so every reader of the MutableState sees the change.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvania.iptv.data.model.Category

internal class ParentalCategoryChecklistItem(
    private val items: List<Category>,
    private val hiddenIds: MutableState<Set<String>>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Read from state during composition, so the click handler below toggles against the value
        // seen when this row was last drawn.
        val checked = category.id in hiddenIds.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Toggle the category in the hidden set
                    hiddenIds.value =
                        if (checked) hiddenIds.value - category.id else hiddenIds.value + category.id
                }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null callback keeps the checkbox display-only; the row's clickable does the
            // toggling, so the whole row is the tap target.
            Checkbox(checked = checked, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            Text(
                text = category.name,
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

}
