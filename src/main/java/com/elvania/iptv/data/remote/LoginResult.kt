/*
 * Login outcome: either the raw user info JSON object or an error message.
 */
package com.elvania.iptv.data.remote

import org.json.JSONObject

sealed class LoginResult {
    data class Success(val rawUserInfo: JSONObject) : LoginResult()
    data class Error(val message: String) : LoginResult()
}
