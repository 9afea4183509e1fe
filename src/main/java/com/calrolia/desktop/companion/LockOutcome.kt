package com.calrolia.desktop.companion

/**
 * The result of trying to become the single companion instance.
 */
sealed interface LockOutcome {

    /** We hold the lock. */
    data class Held(val lock: SingleInstanceLock) : LockOutcome

    /** Another companion is already running. */
    data object AlreadyRunning : LockOutcome

    /** We could not establish the lock at all; [reason] says why. */
    data class Unusable(val reason: String) : LockOutcome
}
