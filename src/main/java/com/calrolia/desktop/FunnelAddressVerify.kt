/*
 * Passes host, token and user id unchanged to the verifier's verify-and-save call and returns its
 * Boolean.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.RemoteAccessVerifier

suspend fun funnelAddressVerify(
    verifier: RemoteAccessVerifier,
    host: String,
    token: String,
    userId: String,
): Boolean = verifier.verifyAndSaveRemoteAccess(host, token, userId)
