/*
 * Shows the series plot as one lazy-list item, drawn at 14 sp with 19 sp line spacing, 6 dp bottom
 * padding and the onBackground colour at 80% opacity.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Series plot text item.
 */
internal class SeriesPlotText(
    private val viewModel: BrowseViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // No line limit or ellipsis is set, so a long plot takes as many lines as it needs.
        val plot = viewModel.seriesPlot
        Text(
            text = plot,
            modifier = Modifier.padding(bottom = 6.dp),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
            lineHeight = 19.sp,
        )
    }
}
