package com.elvania.iptv.data.remote

/**
 * Compile-time constant, inlined at each use site.
 */
const val APP_USER_AGENT = "dyxplayer.android"
