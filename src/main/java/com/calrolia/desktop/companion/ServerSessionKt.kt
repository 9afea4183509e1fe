@file:JvmName("ServerSessionKt")

package com.calrolia.desktop.companion

/**
 * The env this part reads to find the account it borrows, and the one that picks between the two
 * accounts it can hold.
 */

/** Names the server's data folder this part reads the server account from. */
const val SERVER_DATADIR_ENV = "CALROLIA_SERVER_DATADIR"

/** Which account this part holds. */
const val SESSION_SOURCE_ENV = "CALROLIA_SESSION_SOURCE"

/** The file inside the server's data folder that holds its session. One name, in one place. */
const val SERVER_SESSION_FILE_NAME = "control-plane-session"

/** The record next to that session naming the account the server claimed with. */
const val SERVER_CLAIM_RECORD_NAME = "control-plane-claim.json"

/** Where the server data folder is mounted in the side-by-side pictures that read from it. */
const val SERVER_DATADIR_MOUNT = "/calrolia-server-data"

/**
 * Which account this part holds, read from [SESSION_SOURCE_ENV].
 *
 * A stated value is believed, trimmed and case-folded, and a value that names neither account gives
 * null. Unset or blank takes the server's account in [SidecarMode.Sidecar] mode when a server data
 * folder is given, and an account of this part's own otherwise.
 */
fun sessionSourceOf(wire: String?, mode: SidecarMode, serverDataDir: String?): SessionSource? {
    // For example, " Server " becomes "server". lowercase() ignores the system locale.
    val word = wire?.trim()?.lowercase().orEmpty()
    // A stated word settles the answer even when the mode or folder suggests otherwise. An unknown
    // word gives null, and no default is used.
    if (word.isNotEmpty()) return SessionSource.entries.firstOrNull { it.wire == word }
    // A given server data folder is what marks the server's account as there to borrow.
    val serverAccountPresent = !serverDataDir.isNullOrBlank()
    // Companion mode holds its own account even when a server data folder is given.
    return if (mode == SidecarMode.Sidecar && serverAccountPresent) {
        SessionSource.ServerSession
    } else {
        SessionSource.OwnClaim
    }
}

/** Refusal worded for whoever set the env. */
fun sessionSourceRefusal(wire: String?): String =
    "Calrolia does not understand CALROLIA_SESSION_SOURCE=\"${wire?.trim().orEmpty()}\". " +
        "It has to be \"${SessionSource.ServerSession.wire}\" (this part uses the Calrolia account your server beside it is already set up with) " +
        "or \"${SessionSource.OwnClaim.wire}\" (this part is set up with an account of its own, from the code the Calrolia app shows you). " +
        "Calrolia refuses to start rather than guess, because the two decide which account your server is published under."
