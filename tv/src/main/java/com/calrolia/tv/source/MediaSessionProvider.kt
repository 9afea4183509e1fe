package com.calrolia.tv.source

/** Owns the sessions a source talks to its server with. */
interface MediaSessionProvider {
    /** Drops cached sessions, so the next call connects afresh over the current transport. */
    suspend fun reset()

    /** One plain line for a connection [error], pointing at [recovery]. */
    fun connectionErrorMessage(error: Throwable, recovery: ErrorRecovery): String
}
