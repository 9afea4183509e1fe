package com.calrolia.desktop.remote

/**
 * Whether to offer moving the away link to the NAS, decided from [HubYield] rather than from whether
 * this PC runs the library.
 */
fun moveHomeServerOffer(
    hasConnection: Boolean,
    jellyfinIsHere: Boolean,
    `yield`: HubYield,
): MoveHomeServerOffer = when {
    // Order matters: with no connection nothing shows. Yielded is tested before jellyfinIsHere, so
    // AlreadyMoved wins when both hold.
    !hasConnection -> MoveHomeServerOffer.Hidden
    // The NAS already carries the away link: this PC is a player now.
    `yield` is HubYield.Yielded -> MoveHomeServerOffer.AlreadyMoved
    // The server runs on this PC: there is no other device to move the link to.
    jellyfinIsHere -> MoveHomeServerOffer.Hidden
    else -> MoveHomeServerOffer.Offered
}

/** What pressing Enable on the ready screen should begin. */
fun readyPress(offer: MoveHomeServerOffer): ReadyPress =
    if (offer == MoveHomeServerOffer.AlreadyMoved) ReadyPress.ConfirmMoveBack else ReadyPress.EnableNow
