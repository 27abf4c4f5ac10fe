/*
 * Episode-grid content-type lambda that gives every item a null type.
 */
package com.elvania.iptv.ui.browse

internal object DefaultEpisodeContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
