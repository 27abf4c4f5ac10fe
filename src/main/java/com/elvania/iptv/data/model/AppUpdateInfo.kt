/*
 * Describes an app release by version code, name, APK URL and optional changelog.
 */
package com.elvania.iptv.data.model

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String = ""
)
