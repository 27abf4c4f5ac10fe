package com.elvania.iptv.ui.browse

// Default content type for every channel row: always null.
object ChannelNullContentType : (Any?) -> Nothing? {
    /**
     * Same null for every row, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
