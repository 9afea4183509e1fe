/*
 * Reads a claim session and returns only its current state.
 */
package com.calrolia.desktop

import com.calrolia.tv.claim.ClaimSession
import com.calrolia.tv.claim.ClaimState

suspend fun readClaimState(session: ClaimSession): ClaimState = session.read().state
