/*
 * Suspends while connect is called with true on the given claim flow.
 */
package com.calrolia.desktop

import com.calrolia.tv.claim.ClaimFlow

internal suspend fun connectSettingsClaimFlowImmediately(settingsClaimFlow: ClaimFlow) {
    settingsClaimFlow.connect(true)
}
