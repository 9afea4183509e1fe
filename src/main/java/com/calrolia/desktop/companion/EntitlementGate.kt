package com.calrolia.desktop.companion

import com.calrolia.tv.remote.EntitlementReading

/** The entitlement checks of the desktop companion. */
interface EntitlementGate {
    /**
     * Both checks may return null, so callers must handle a missing answer as well as yes or no.
     */
    suspend fun refresh(): EntitlementReading?
    suspend fun isEntitled(): Boolean?
    fun needsSignIn(): Boolean
}
