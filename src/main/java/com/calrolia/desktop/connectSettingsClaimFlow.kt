/*
 * Suspends while connect is called on the given claim flow with its default arguments.
 */
package com.calrolia.desktop

import com.calrolia.tv.claim.ClaimFlow

internal suspend fun connectSettingsClaimFlow(settingsClaimFlow: ClaimFlow) {
    settingsClaimFlow.connect()
}
