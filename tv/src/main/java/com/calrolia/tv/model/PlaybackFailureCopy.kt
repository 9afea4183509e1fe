/*
 * Turns a failure to start a title into one line for the viewer, chosen by the HTTP status of a
 * Jellyfin InvalidStatusException, or otherwise by whether the error or its direct cause is an
 * IOException.
 */
package com.calrolia.tv.model

import java.io.IOException
import org.jellyfin.sdk.api.client.exception.InvalidStatusException

/** The one line shown when a title will not start; never the raw exception. */
object PlaybackFailureCopy {
    /**
     * Any other exception gives a null status and falls to the else branch; a status of 502
     * matches 500..599.
     */
    fun forStartFailure(error: Throwable): String = when ((error as? InvalidStatusException)?.status) {
        401, 403 -> "Your sign-in has expired. Open Settings and use Change server to sign in again."
        404 -> "This title is no longer on your server."
        in 500..599 -> "Your server could not start this title. Try again in a moment."
        else -> if (error is IOException || error.cause is IOException) {
            "Calrolia could not reach your server. Check that it is on, then try again."
        } else {
            "This title could not start. Try again, or pick another version."
        }
    }
}
