package com.elvania.iptv.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.elvania.iptv.data.model.ContentItem

class FullScreenPlayerChannelPick(
    val model: BrowseViewModel,
    val firstState: MutableState<List<ContentItem>>,
    val secondState: MutableState<String?>,
    val requester: FocusRequester,
    val thirdState: MutableState<Boolean>
) : Function2<ContentItem, List<ContentItem>, Unit> {
    /**
     * The picked channel and the list it came from are forwarded together with the captured model,
     * states and requester.
     */
    override operator fun invoke(channel: ContentItem, channels: List<ContentItem>): Unit = fullScreenPlayerChannelPick(
        model,
        firstState,
        secondState,
        requester,
        thirdState,
        channel,
        channels
    )
}
