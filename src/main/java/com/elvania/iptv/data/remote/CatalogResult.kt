/*
 * Outcome of a catalog call: either the parsed data or an error message.
 */
package com.elvania.iptv.data.remote

sealed class CatalogResult<out T> {
    data class Success<T>(val data: T) : CatalogResult<T>()
    data class Error(val message: String) : CatalogResult<Nothing>()
}
