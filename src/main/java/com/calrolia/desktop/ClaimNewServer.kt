package com.calrolia.desktop

import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.claim.ClaimClient

/**
 * Claims an unclaimed server through the given [ClaimClient] and returns the typed attempt.
 */
internal class ClaimNewServer(private val claimClient: ClaimClient) : suspend (String, String, String, Boolean) -> ClaimAttempt {
    /**
     * Arguments pass straight through in order; client exceptions are not caught and reach the
     * caller.
     */
    override suspend fun invoke(baseUrl: String, token: String, code: String, replace: Boolean): ClaimAttempt =
        claimClient.claim(baseUrl, token, code, replace)
}
