package com.calrolia.desktop.remote

/**
 * The outcome of an install hand-off: either it succeeded, or it failed with a
 * reason.
 */
sealed interface InstallResult {
    /**
     * Carries no detail; only Failed holds a message.
     */
    data object Installed : InstallResult

    /** The hand-off could not run; [message] is the reason. */
    data class Failed(val message: String) : InstallResult
}
