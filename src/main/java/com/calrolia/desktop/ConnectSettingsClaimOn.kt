package com.calrolia.desktop

import com.calrolia.tv.claim.ClaimFlow

/** Starts the settings claim flow with its first flag set. */
private suspend fun connectSettingsClaimOn(flow: ClaimFlow) {
    // Only the first parameter is set to true, and the rest keep their defaults.
    flow.connect(true)
}
