/*
 * Function-object wrapper that captures the view model, channel-list, overlay and focus state. It
 * exposes fullScreenPlayerChannelPick as a two-argument channel-pick callback.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvania.iptv.data.model.ContentItem

class FullScreenPlayerChannelPick(
    val viewModel: BrowseViewModel,
    val channelListState: MutableState<List<ContentItem>>,
    val overlayCategoryId: MutableState<String?>,
    val rootFocusRequester: FocusRequester,
    val showCategoryOverlay: MutableState<Boolean>
) : Function2<ContentItem, List<ContentItem>, Unit> {
    /**
     * The captured state goes first and the picked channel and its list go last; the result is
     * whatever fullScreenPlayerChannelPick returns.
     */
    override operator fun invoke(channel: ContentItem, channels: List<ContentItem>): Unit = fullScreenPlayerChannelPick(
        viewModel,
        channelListState,
        overlayCategoryId,
        rootFocusRequester,
        showCategoryOverlay,
        channel,
        channels
    )
}
