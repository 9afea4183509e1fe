package com.calrolia.desktop.update

/** How an attempt to start the installer turned out. */
sealed interface InstallerStart {
    /** The installer process is running. */
    data object Running : InstallerStart

    /** The installer process exited with this code. */
    data class Exited(val code: Int) : InstallerStart

    /** The installer could not be started. */
    data class NeverStarted(val why: String) : InstallerStart
}
