package com.calrolia.desktop.update

/**
 * The installer's verdict at the moment it started.
 */
object InstallerOutcome {

    /**
     * Exit codes that mean the installer is on its way. 0 is plain success; 1641/3010 are
     * restart-related and still count as success.
     */
    val SUCCESS_CODES: Set<Int> = setOf(0, 1641, 3010)

    /** Named codes with a readable reason; anything else is reported by number. */
    private val NAMED = mapOf(
        1602 to "the install was cancelled",
        1603 to "the install failed part way",
        1618 to "another install is already running",
        1619 to "the installer file could not be opened",
        1625 to "this computer does not allow the install",
    )

    /** True when the installer started fine and the update should be allowed to proceed. */
    fun isOnItsWay(start: InstallerStart): Boolean = when (start) {
        // A still-running installer has no exit code yet and counts as on its way; an exit of 3010
        // counts too, 1618 does not.
        InstallerStart.Running -> true
        is InstallerStart.Exited -> start.code in SUCCESS_CODES
        is InstallerStart.NeverStarted -> false
    }

    /**
     * The reason the update must be refused - null when it may proceed.
     */
    fun detailFor(start: InstallerStart): String?
        = if (isOnItsWay(start)) null
          else when (start) {
              is InstallerStart.NeverStarted -> start.why
              is InstallerStart.Exited ->
                  NAMED[start.code] ?: "Windows reported error ${start.code}"
              // Kept so the when names every case of the sealed type instead of needing an else
              // branch.
              InstallerStart.Running -> null   // unreachable - isOnItsWay(Running) is true
          }
}
