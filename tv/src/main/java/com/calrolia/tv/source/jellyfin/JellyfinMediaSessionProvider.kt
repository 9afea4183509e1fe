/*
 * Exposes the client provider's reset and turns connection failures into user-facing sentences.
 * The wording depends on the first HTTP status found anywhere in the error's cause chain; without
 * one, it depends on whether an IOException sits in that chain.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.MediaSessionProvider
import java.io.IOException
import org.jellyfin.sdk.api.client.exception.InvalidStatusException

/** The Jellyfin sessions of [clients]. */
class JellyfinMediaSessionProvider(private val clients: JellyfinClientProvider) : MediaSessionProvider {
    override suspend fun reset() = clients.reset()

    /** A 401 says the sign-in has expired; any other failure offers [recovery]. */
    override fun connectionErrorMessage(error: Throwable, recovery: ErrorRecovery): String {
        // Walking the causes finds a status even when the SDK exception is wrapped; 403 is treated
        // the same as 401.
        val status = generateSequence(error) { it.cause }.filterIsInstance<InvalidStatusException>().firstOrNull()?.status
        if (status == 401 || status == 403) {
            return "Your sign-in has expired. Open Settings and use Change server to sign in again."
        }
        val what = when {
            status != null && status >= 500 -> "Your server ran into a problem."
            status != null -> "Your server refused the request."
            generateSequence(error) { it.cause }.any { it is IOException } -> "Calrolia can't reach your server right now."
            else -> "Something went wrong talking to your server."
        }
        return when (recovery) {
            ErrorRecovery.ReconnectRow -> "$what Choose Reconnect to try again."
        }
    }
}
