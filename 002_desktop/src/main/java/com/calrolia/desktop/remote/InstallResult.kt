package com.calrolia.desktop.remote

/**
 * The outcome of an install: either it succeeded, or it failed with a message.
 */
sealed interface InstallResult {
    data object Installed : InstallResult
    /**
     * Only failure carries data: the reason the install did not complete.
     */
    data class Failed(val message: String) : InstallResult
}
