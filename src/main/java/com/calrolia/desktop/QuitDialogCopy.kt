/*
 * Supplies the fixed wording for the quit dialog and for the offer to keep running in the tray.
 * title and paragraphs pick among the string constants below from two flags: whether the server
 * lives on this PC and whether watch-from-anywhere is on. Nothing here holds state, so the calls
 * can come in any order.
 */
package com.calrolia.desktop

/** Text shown by the quit dialogs. */
object QuitDialogCopy {
    const val LEAD_PARAGRAPHS = 2

    /**
     * Only the flag decides the heading; the body paragraphs are chosen separately by paragraphs.
     */
    fun title(serverIsHere: Boolean): String =
        if (serverIsHere) TITLE_SERVER_HERE else TITLE_LINK_HERE

    /**
     * The dialog's body paragraphs; [remoteIsOn] selects the wording for
     * watch-from-anywhere being on.
     */
    fun paragraphs(remoteIsOn: Boolean): List<String> =
        if (remoteIsOn) {
            // Three paragraphs, because MECHANISM and CANNOT_TURN_IT_OFF are joined with one space
            // into a single middle paragraph.
            listOf(LINK_SURVIVES, "$MECHANISM $CANNOT_TURN_IT_OFF", NO_REPAIR)
        } else {
            // With the remote link off, the body is a single paragraph.
            listOf(SYNC_PAUSES)
        }

    const val TITLE_SERVER_HERE = "This PC is your Calrolia server"
    const val TITLE_LINK_HERE = "This PC hosts your watch-from-anywhere link"
    const val LINK_SURVIVES = "Watching from away keeps working after you quit - the secure link stays up on its own."
    const val MECHANISM =
        "That link is served by Tailscale, which Windows keeps running after Calrolia stops."
    const val CANNOT_TURN_IT_OFF =
        "While Calrolia is closed it also cannot turn watch-from-anywhere OFF. If you cancel, " +
            "sign a device out, or delete your account, your server stays reachable from away " +
            "until you open Calrolia again."
    const val NO_REPAIR =
        "But while Calrolia is closed, nothing repairs that link if it drops, and anything " +
            "watched away from home will not merge back into your history. Both resume when you " +
            "open Calrolia again."
    const val SYNC_PAUSES =
        "Watch-from-anywhere is off, so there is nothing published to take down. While Calrolia is " +
            "closed, anything watched away from home will not merge back into your history - that " +
            "resumes when you open Calrolia again."

    /** Offer to keep Calrolia running in the tray. */
    const val ENABLE_OFFER_REASON =
        "Calrolia turns watch-from-anywhere off for you - when you stop paying, when you sign a " +
            "device out, or when you delete your account. It can only do that while it is running."
    /**
     * Button labels for the tray offer whose reason text is ENABLE_OFFER_REASON.
     */
    const val ENABLE_OFFER_ACCEPT = "Keep Calrolia running in the tray"
    const val ENABLE_OFFER_DECLINE = "No thanks"
    /**
     * Confirmation wording for after the tray offer is accepted.
     */
    const val ENABLE_OFFER_DONE =
        "Calrolia will keep running in the tray when you close its window. You can turn that off " +
            "in Settings, or quit for good from the tray icon."
}
