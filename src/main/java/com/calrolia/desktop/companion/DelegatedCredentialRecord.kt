package com.calrolia.desktop.companion

import kotlinx.serialization.Serializable

/**
 * The enrolled record of a delegated companion-away credential, persisted as
 * JSON in the companion's profile dir (delegated.json).
 */
@Serializable
data class DelegatedCredentialRecord(
    /** The device whose credential this is. */
    val deviceId: String,
    /** Purpose of the credential; defaults to companion-away. */
    val purpose: String = "companion-away",
    /** Server URL the credential is for; null when not pinned. */
    val serverId: String? = null,
    val mintedAt: String,
    /** Whether this client holds delegated work on [serverId]. */
    val held: Boolean
)
