package com.elvania.iptv.ui.browse

/** Default `contentType` lambda for the grid (always returns null). */
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all cells share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
