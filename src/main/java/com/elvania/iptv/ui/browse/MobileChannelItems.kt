/*
 * Renders one tappable row per channel in a lazy list. The list calls invoke with an index, and
 * the channel at that index supplies the row's name. Tapping the row runs a ChannelPlayAction
 * built from the view model and that channel.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvania.iptv.data.model.ContentItem

/**
 * Channel rows on the mobile channel list.
 */
internal class MobileChannelItems(
    private val items: List<ContentItem>,
    private val viewModel: BrowseViewModel,
) {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    @Composable
        operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Keyed on channel and viewModel, so recomposition reuses the same handler until either
        // one changes.
        val onClick = remember(channel, viewModel) { ChannelPlayAction(viewModel, channel) }
        // Order matters: clip runs before background so the surface colour is rounded, and
        // clickable runs before padding so the whole padded row takes taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so a null contentDescription lets accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name the width left after the icon and the 12 dp spacer, and
            // long names end in an ellipsis.
            Text(
                text = channel.name,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
