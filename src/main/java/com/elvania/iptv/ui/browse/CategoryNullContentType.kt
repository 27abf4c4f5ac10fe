package com.elvania.iptv.ui.browse

// Default content type for every category row: always null.
object CategoryNullContentType : (Any?) -> Nothing? {
    /**
     * Same null for every row, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
