package com.calrolia.desktop.companion

/**
 * The claim request body: the claim code, the Jellyfin server and admin credentials, and the claim's options.
 */
data class ClaimRequest(
    val claimCode: String,
    val jellyfinUrl: String,
    val adminUser: String,
    val adminPassword: String,
    val adminToken: String? = null,
    val adminUserId: String? = null,
    /** Jellyfin library ids the account can reach. */
    val reachableLibraries: Set<String> = emptySet(),
    /** Whether the configured server may still be used. */
    val allowConfiguredServer: Boolean = false,
    val intent: ClaimIntent,
)
