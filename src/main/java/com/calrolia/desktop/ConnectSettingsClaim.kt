package com.calrolia.desktop

import com.calrolia.tv.claim.ClaimFlow

/** Starts the settings claim flow with the default options. */
private suspend fun connectSettingsClaim(flow: ClaimFlow) {
    // This relies on connect's default arguments, unlike connectSettingsClaimOn, which passes
    // true.
    flow.connect()
}
