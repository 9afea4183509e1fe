package com.calrolia.desktop.rescue

/**
 * Whether the server answering the managed local URL is this install's
 * Jellyfin.
 */
sealed interface IdentityCheck {
    /** Reported identity matches the stored one. */
    data class Match(val serverName: String?) : IdentityCheck

    /** The identity could not be verified. */
    data class Unverifiable(val serverName: String?) : IdentityCheck

    /** A fresh server answered, carrying the identity it reports. */
    data class FreshServer(val reportedId: String) : IdentityCheck

    /**
     * A different server answered: its reported identity differs from the
     * stored one.
     */
    data class Imposter(
        val reportedId: String,
        val storedId: String,
        val serverName: String?,
        /** Whether the answering instance looks freshly set up. */
        val freshInstance: Boolean,
    ) : IdentityCheck

    /** No answer identifying a server. */
    data object NoAnswer : IdentityCheck
}
