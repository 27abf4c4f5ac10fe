/*
 * Pairs a numeric banner id with the URL it points to.
 */
package com.elvania.iptv.data.model

data class BannerUi(
    val id: Int,
    val url: String
)
