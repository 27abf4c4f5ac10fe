/*
 * Click handler for one channel cell: it stores the cell's index as the current selection first,
 * then hands the channel and its list to onPickChannel.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.runtime.MutableState
import com.elvania.iptv.data.model.ContentItem

internal class CategoryChannelItemClick(
    private val index: Int,
    private val onPickChannel: (ContentItem, List<ContentItem>) -> Unit,
    private val channel: ContentItem,
    private val channels: List<ContentItem>,
    private val currentIndex: MutableState<Int>
) : Function0<Unit> {
    override operator fun invoke(): Unit {
        currentIndex.value = index
        onPickChannel(channel, channels)
    }
}
