/*
 * Binds one channel to the browse view model as a no-argument handler that calls playLive with it.
 */
package com.elvania.iptv.ui.browse

import com.elvania.iptv.data.model.ContentItem

internal class ChannelPlayAction(
    private val viewModel: BrowseViewModel,
    private val channel: ContentItem,
) : () -> Unit {
    override fun invoke() = play()

    private fun play() {
        viewModel.playLive(channel)
    }
}
