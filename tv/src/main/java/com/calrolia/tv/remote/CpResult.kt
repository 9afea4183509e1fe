package com.calrolia.tv.remote

/** The answer of one control-plane call: a value, or an error with the plane's own code. */
sealed class CpResult<out T> {
    class Ok<out T>(val value: T) : CpResult<T>()

    /**
     * [status] is the HTTP status (0 when the plane could not be reached); [code] is the plane's error code,
     * `http_<status>` when it sent none; [message] is a line fit to show.
     */
    class Error(val status: Int, val code: String, val message: String) : CpResult<Nothing>() {
        /** The session is no longer accepted; signing in again is the only way on. */
        val isAuthExpired: Boolean get() = isDefinitiveAuthFailure()

        override fun toString(): String = "CpResult.Error($status, $code)"
    }
}

/** The plane refused the session itself (not a network failure or a refusal of the request). */
fun CpResult.Error.isDefinitiveAuthFailure(): Boolean =
    status == 401 || code == "unauthorized" || code == "http_401"

/** The control plane has no such route (an older plane): a bare 404/405/501 without a code of its own. */
fun isRouteAbsent(error: CpResult.Error): Boolean =
    error.status in setOf(404, 405, 501) && error.code == "http_${error.status}"
