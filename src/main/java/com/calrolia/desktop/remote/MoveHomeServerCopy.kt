package com.calrolia.desktop.remote

/**
 * Copy for the "move the away link to your NAS" offer.
 */
object MoveHomeServerCopy {

    /** The row, on the connected surface. */
    const val ROW = "Move the away link to your NAS"

    /** The offer row's button. */
    const val ACTION = ROW

    /** The row once the NAS already holds the link. */
    const val ROW_ALREADY = "Your NAS holds the away link"

    /** What actually changes, and that nothing else does. */
    const val WHAT_MOVES =
        "What moves: which machine publishes your library, and the web address your paired devices use. " +
            "Calrolia updates that address for them - nothing needs re-pairing."

    /** What does NOT move. */
    const val WHAT_STAYS =
        "What does not move: your server, your libraries, your accounts, your passwords, and everything " +
            "you have watched. They are all already on that device, and this changes none of them."

    /** The order of operations. */
    const val ORDER =
        "You will set the NAS up first, on the next screen. This PC keeps working exactly as it does now " +
            "until that finishes, and you can stop at any point."

    /** When there is nothing to move because the NAS already does it. */
    const val ALREADY =
        "Your NAS shares your library outside your home now, so this PC no longer does - it is a player " +
            "again. Nothing was turned off for your household: the NAS carries it."

    /** Turning watch-from-anywhere back on here. */
    const val MOVE_BACK_TITLE = "Your NAS holds the away link"

    /** Shown before moving the away link back to this PC. */
    const val MOVE_BACK_BODY =
        "Turning watch-from-anywhere on here moves the away link back to this PC. Your NAS keeps running " +
            "and keeps its libraries - but this PC becomes the machine that publishes them, so watching " +
            "from away will depend on this PC being on again."

    /**
     * Button labels for the move-back confirmation built from MOVE_BACK_TITLE and MOVE_BACK_BODY.
     */
    const val MOVE_BACK_CONFIRM = "Move it back to this PC"
    const val MOVE_BACK_CANCEL = "Leave it on the NAS"

    /**
     * A null or blank host falls back to the generic phrase. The leading space lives in who, so
     * "runs$who" reads as "runs on nas.local".
     */
    fun body(jellyfinHost: String?): String {
        val who = jellyfinHost?.trim()?.takeIf { it.isNotBlank() }?.let { " on $it" }
            ?: " on another device on your home network"
        return "Your server runs$who, and this PC is carrying the secure link to it - so watching from " +
            "away works while this PC is on. Calrolia can run beside it on that device instead."
    }
}
