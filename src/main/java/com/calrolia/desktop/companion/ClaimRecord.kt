/*
 * Defines a kotlinx-serializable claim record in which only companionId, claimTokenSha256 and
 * claimedAt must be given.
 */
package com.calrolia.desktop.companion

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding: version becomes 1 and the other fields become
 * null.
 */
@Serializable
data class ClaimRecord(
    val version: Int = 1,
    val companionId: String,
    val claimTokenSha256: String,
    val claimedAt: String,
    val homeServerId: String? = null,
    val jellyfinServerId: String? = null,
    val jellyfinUrl: String? = null,
    val sessionSource: String? = null,
    val serverCredentialKind: String? = null,
)
