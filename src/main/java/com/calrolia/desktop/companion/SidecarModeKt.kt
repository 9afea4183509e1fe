@file:JvmName("SidecarModeKt")

package com.calrolia.desktop.companion

/**
 * Mode selection at startup, through one env var.
 */

/** The env var that selects the mode. */
const val SIDECAR_MODE_ENV = "CALROLIA_MODE"

/** The port of the Calrolia server beside this part. */
const val CALROLIA_SERVER_PORT = 8100

/** The loopback address of the Calrolia server beside this part. */
const val CALROLIA_SERVER_LOOPBACK_URL = "http://127.0.0.1:$CALROLIA_SERVER_PORT"

/** The mode a part starts in when no mode is set. */
val DEFAULT_SIDECAR_MODE: SidecarMode = SidecarMode.Companion

/**
 * The mode named by [wire], or null when it names no mode.
 *
 * Trimmed and case-folded first. Unset or blank gives [DEFAULT_SIDECAR_MODE]. A value that names
 * neither mode is not read as whichever is nearest.
 */
fun sidecarModeOf(wire: String?): SidecarMode? {
    // For example, "  SIDECAR " becomes "sidecar". lowercase() ignores the system locale, so the
    // match does not change from one machine to another.
    val named = wire?.trim()?.lowercase().orEmpty()
    // Unset and blank both mean the default. Only a non-blank value is ever refused.
    if (named.isEmpty()) return DEFAULT_SIDECAR_MODE
    // Null is what separates a mistyped value from an unset one, and no nearest entry is chosen in
    // its place.
    return SidecarMode.entries.firstOrNull { it.wire == named }
}

/** The refusal for a mode value that names neither mode, worded for whoever set the env. */
fun sidecarModeRefusal(wire: String?): String =
    "Calrolia does not understand CALROLIA_MODE=\"${wire?.trim().orEmpty()}\". " +
        "It has to be \"${SidecarMode.Companion.wire}\" (this container sits beside a media server somebody else set up, and can set one up for you) " +
        "or \"${SidecarMode.Sidecar.wire}\" (this container sits beside a Calrolia server and only runs watching from anywhere). " +
        "Calrolia refuses to start rather than guess, because the two differ by whether it may change your media server."
