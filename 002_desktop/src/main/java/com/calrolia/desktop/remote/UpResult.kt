/*
 * Closed set of four outcomes: NeedsLogin carries a URL, Failed carries a message, and the other
 * two carry no data.
 */
package com.calrolia.desktop.remote

sealed interface UpResult {
    data object NotInstalled : UpResult
    data object LoggedIn : UpResult
    data class NeedsLogin(val url: String) : UpResult
    data class Failed(val message: String) : UpResult
}
