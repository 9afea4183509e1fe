/*
 * Reads the claim session and returns only the state from that read.
 */
package com.calrolia.desktop

import com.calrolia.tv.claim.ClaimSession
import com.calrolia.tv.claim.ClaimState

internal class ClaimStateReader(
    private val claimSession: ClaimSession,
) {
    suspend operator fun invoke(): ClaimState = claimSession.read().state
}
