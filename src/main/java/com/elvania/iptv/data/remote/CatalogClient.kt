package com.elvania.iptv.data.remote

import org.json.JSONException
import org.json.JSONObject

private const val SPORTS_CATEGORY_PREFIX = "Dyx-"

@Throws(JSONException::class)
private fun JSONObject.optStringOrNull(key: String): String? {
    // A missing key and an explicit JSON null both give null.
    if (!has(key) || isNull(key)) return null
    return getString(key)
}
