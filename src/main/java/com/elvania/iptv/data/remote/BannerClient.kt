package com.elvania.iptv.data.remote

import com.elvania.iptv.data.model.BannerUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Banners de la home, servidos por el panel. */
object BannerClient {

    /** Null when the panel fails, so the banners already shown stay. */
    suspend fun loadBanners(): List<BannerUi>? = withContext(Dispatchers.IO) {
        val body = panelGet("/api/banners") ?: return@withContext null
        try {
            val array = JSONArray(body)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                BannerUi(o.getInt("id"), o.getString("url"))
            }
        } catch (e: Exception) {
            null
        }
    }
}
