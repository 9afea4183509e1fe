package com.calrolia.desktop.remote

/**
 * Whether the page should offer to move the away link to the NAS.
 */
enum class MoveHomeServerOffer {
    /** Nothing to offer: not connected, or the server runs on this PC. */
    Hidden,
    /** The server runs on another device: offer to move the away link there. */
    Offered,
    /** The NAS already carries it: offer nothing, and say why. */
    AlreadyMoved;

    /** Whether pressing Enable first asks to move the away link back to this PC (see [readyPress]). */
    val eligible: Boolean get() = readyPress(this) == ReadyPress.ConfirmMoveBack
}
