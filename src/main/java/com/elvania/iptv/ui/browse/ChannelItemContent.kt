/*
 * Renders one row of a lazy channel list as a ChannelLogoCell. The row is highlighted when its
 * index equals the shared currentIndex state, and clicking the row goes through
 * CategoryChannelItemClick.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elvania.iptv.data.model.ContentItem

class ChannelItemContent(
    private val items: List<ContentItem>,
    private val onPickChannel: (ContentItem, List<ContentItem>) -> Unit,
    private val channels: List<ContentItem>,
    private val currentIndex: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val channel = items[index]
        // Reading currentIndex.value here subscribes the row to the shared state, so every visible
        // row recomposes when the selection moves.
        val isSelected = index == currentIndex.value
        // currentIndex is not a remember key because the handler writes through that state object.
        val onClick = remember(onPickChannel, index, channel, channels) {
            CategoryChannelItemClick(index, onPickChannel, channel, channels, currentIndex)
        }
        ChannelLogoCell(
            channel = channel,
            selected = isSelected,
            onClick = onClick
        )
    }
}
