package com.calrolia.tv.source

/** How Calrolia's scoped account signs in. */
data class ScopedCredential(val name: String, val password: String)

/** Calrolia's scoped account on the server. */
data class ScopedIdentity(val userId: String, val credential: ScopedCredential)

/** Keeps Calrolia's own scoped account on the home server for away-from-home viewers. */
interface RemoteIdentityProvisioner {
    /** Whether the signed-in user administers the server; null when unknown. */
    suspend fun isCurrentUserAdmin(): Boolean?

    /** Makes sure the scoped account exists and reaches exactly the reachable libraries. */
    suspend fun ensureRemoteUser(): ScopedIdentity

    /** A fresh token of the scoped account for [purpose]. */
    suspend fun mintAccessToken(credential: ScopedCredential, purpose: String): String

    suspend fun tokenWorks(token: String): Boolean

    /** Removes the scoped account; true when it is gone. */
    suspend fun removeRemoteUser(): Boolean

    /** Why the server must not be published as it is, or null when it may. */
    suspend fun passwordHygieneRefusal(): String?
}
