package com.calrolia.desktop.update

/** Result of checking for a newer Windows release. */
sealed interface UpdateCheck {
    /**
     * Sealed, so a when over UpdateCheck needs only these two branches.
     */
    data object UpToDate : UpdateCheck
    data class Available(val release: WindowsRelease) : UpdateCheck
}
