/*
 * Passes the client to ClaimNewServer, then invokes the result with the URL, token, code and
 * replace flag.
 */
package com.calrolia.desktop

import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.claim.ClaimClient

internal suspend fun claimAttempt(
    client: ClaimClient,
    baseUrl: String,
    token: String,
    code: String,
    replace: Boolean,
): ClaimAttempt =
    ClaimNewServer(client)(baseUrl, token, code, replace)
