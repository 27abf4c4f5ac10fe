package com.elvania.iptv.data.model

/**
 * A browsing section: catAction lists its categories and listAction its items on the Xtream API.
 */
data class Section(val key: String, val title: String, val catAction: String, val listAction: String)
