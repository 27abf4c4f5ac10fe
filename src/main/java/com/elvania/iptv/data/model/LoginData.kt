/*
 * Groups server, username and password strings; generated equality compares all three fields.
 */
package com.elvania.iptv.data.model

data class LoginData(val server: String, val username: String, val password: String)
