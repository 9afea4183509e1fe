package com.calrolia.desktop.rescue

/** Outcome of resolving the data-dir signal. */
internal sealed interface DataDirResolution {
    data class Resolved(val path: String) : DataDirResolution
    data object None : DataDirResolution
    /**
     * Ambiguous is its own outcome, separate from None, and carries no path.
     */
    data object Ambiguous : DataDirResolution
}
