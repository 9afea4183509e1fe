package com.calrolia.desktop.companion

/**
 * How a hello-back offer should be acted on.
 */
sealed interface ClaimIntent {
    /**
     * The plan fingerprint and the media root to use, plus the server's
     * offered media root ([serverMediaRoot]) and the server's name
     * ([serverName]), both optional.
     */
    data class BringUp(
        val planFingerprint: String,
        val mediaRoot: String,
        val serverMediaRoot: String? = null,
        val serverName: String? = null,
    ) : ClaimIntent

    /**
     * The offer is to be adopted rather than brought up.
     */
    data object Adopt : ClaimIntent
}
