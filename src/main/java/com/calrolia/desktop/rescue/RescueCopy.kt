/*
 * Holds the fixed English text and a few text builders for a flow that offers to start a stopped
 * local media server, asks for administrator permission when Windows requires it, and reports
 * success, failure, a server that has not answered, or a wrong server. It also covers cases where
 * nothing is started. Constants are grouped by stage: offer, autostart opt-ins, progress and
 * results, the wrong-server case, and refusals. The composed functions take runtime values such as
 * a folder path, server name or error detail. When a name or detail is blank they fall back to
 * generic wording, so callers can pass whatever they have. Nothing here holds state; every member
 * is a fixed value or a pure function of its arguments.
 */
package com.calrolia.desktop.rescue

/**
 * The user-facing text for starting a stopped Jellyfin on this PC.
 */
object RescueCopy {

    // ── Offer / permission ──────────────────────────────────────────────────

    const val OFFER_HEADLINE = "Jellyfin is installed on this PC, but it isn't running."

    const val OFFER_BODY_SERVICE =
        "That's why Calrolia can't reach your library. Calrolia can start it for you now."

    /**
     * This variant promises to reset the service's startup type to Manual before starting, so it
     * only matches a service whose startup type is Disabled; OFFER_BODY_SERVICE makes no such
     * promise.
     */
    const val OFFER_BODY_SERVICE_DISABLED =
        "That's why Calrolia can't reach your library. Jellyfin's Windows service is set " +
        "to Disabled, so Windows won't start it. Calrolia can set that back to Manual and " +
        "start it. You can change it again at any time in Windows Services."

    const val OFFER_ACTION = "Start Jellyfin"

    const val OFFER_DISMISS = "Not now"

    // ── Autostart opt-ins ───────────────────────────────────────────────────

    const val AUTOSTART_SERVICE_LABEL =
        "Also start Jellyfin automatically when this PC turns on"

    /**
     * The note promises that only the service's startup setting changes, which
     * AUTOSTART_FAILED_NOTE relies on when it says nothing was changed.
     */
    const val AUTOSTART_SERVICE_NOTE =
        "Changes the Jellyfin service's Windows startup setting to Automatic. Nothing " +
        "else on this PC changes, and you can set it back in Windows Services."

    const val AUTOSTART_APP_LABEL =
        "Also start Jellyfin when you sign in to Windows"

    /**
     * The shortcut is described as pointing at the folder that was just started, the same folder
     * offerBodyApp names, so this note belongs with the app path rather than the service path.
     */
    const val AUTOSTART_APP_NOTE =
        "Adds a Jellyfin shortcut to this PC's Startup folder, pointing at the same " +
        "folder Calrolia just started. Delete that shortcut to undo it."

    // ── Working / done / failure ────────────────────────────────────────────

    const val WORKING_STARTING = "Starting Jellyfin..."

    const val WORKING_WAITING =
        "Jellyfin is starting. The first start after a while can take a minute on a large library."

    const val DONE_HEADLINE = "Jellyfin is running again."

    /**
     * Unlike DONE_HEADLINE with doneBody, this pair names no server and sends the user on to
     * setup.
     */
    const val DONE_UNVERIFIED_HEADLINE = "Jellyfin is running."
    const val DONE_UNVERIFIED_BODY =
        "Calrolia started it. Continue setup to sign in and finish connecting."

    /** The server that answered has not finished its own setup. */
    const val DONE_FRESH_HEADLINE = "Jellyfin is running, and it looks brand new."
    /**
     * The body calls the answering server probably a second instance; imposterBody gives the same
     * hint when freshInstance is true.
     */
    const val DONE_FRESH_BODY =
        "The server that answered hasn't been set up yet, so its library will be empty " +
        "until you add your media in Jellyfin. If you expected an existing library, " +
        "this is probably a second Jellyfin rather than the one your media is in - " +
        "close it, start your usual one, and try again."

    const val NEEDS_PERMISSION_HEADLINE = "Windows needs your permission to start Jellyfin."

    const val NEEDS_PERMISSION_BODY =
        "Windows wouldn't let Calrolia start it without administrator permission. " +
        "Calrolia can ask for it - Windows will show you its own confirmation box."

    const val NEEDS_PERMISSION_ACTION = "Ask for permission and start"

    const val FAILED_HEADLINE = "Calrolia couldn't start Jellyfin."

    const val NO_ANSWER_HEADLINE = "Jellyfin started, but it hasn't answered yet."

    const val NO_ANSWER_BODY =
        "It may still be starting up. Give it a minute, then try again. If it " +
        "never answers, start Jellyfin the way you normally do and check its own " +
        "window for an error."

    const val RETRY_ACTION = "Try again"

    const val AUTOSTART_FAILED_NOTE =
        "Jellyfin is running, but Calrolia couldn't change the automatic-start setting. " +
        "Nothing on this PC was changed. You can set it yourself in Windows Services."

    /**
     * Distinct from AUTOSTART_FAILED_NOTE: here no change was attempted, because the right server
     * was never confirmed.
     */
    const val AUTOSTART_SKIPPED_NOTE =
        "Calrolia did not change the automatic-start setting, because it hasn't " +
        "confirmed the right server came up."

    // ── The impostor ────────────────────────────────────────────────────────

    const val IMPOSTER_HEADLINE = "That isn't the server Calrolia is set up with."

    /**
     * A const val may refer to another const, so both retry buttons always read the same as
     * RETRY_ACTION.
     */
    const val IMPOSTER_ACTION_RETRY = RETRY_ACTION
    const val IMPOSTER_ACTION_ADOPT = "Connect to this server instead"

    const val IMPOSTER_ADOPT_NOTE =
        "Only if you meant to move to a different server. Calrolia will run setup " +
        "again, and you'll sign in to the new one yourself."

    // ── Cases where Calrolia does not start anything ─────────────────────────

    const val ALREADY_RUNNING_HEADLINE = "Jellyfin is running on this PC."

    const val ALREADY_RUNNING_BODY =
        "So a stopped server isn't what's wrong. Check the address Calrolia is using " +
        "for it, and whether a firewall on this PC is blocking the connection."

    const val TRANSITIONING_HEADLINE = "Jellyfin is starting up or shutting down."
    const val TRANSITIONING_BODY = "Give it a moment, then try again."

    const val NO_LIBRARY_FOLDER_HEADLINE =
        "Jellyfin is installed here, but Calrolia can't tell where your library is."

    /**
     * Both refusal bodies end with the same instruction to start the server the usual way and
     * retry.
     */
    const val NO_LIBRARY_FOLDER_BODY =
        "Starting it from here could create a brand-new, empty server instead of " +
        "opening yours, so Calrolia stopped. Start Jellyfin the way you normally " +
        "do, then try again."

    const val AMBIGUOUS_FOLDER_HEADLINE =
        "Jellyfin is installed here, but there's more than one library folder."

    const val AMBIGUOUS_FOLDER_BODY =
        "Calrolia can't tell which one is yours, and starting the wrong one would " +
        "open an empty library, so it stopped. Start Jellyfin the way you normally " +
        "do, then try again."

    // ── Composed lines ──────────────────────────────────────────────────────

    fun offerBodyApp(dataDir: String): String =
        "That's why Calrolia can't reach your library. Calrolia can start it for you " +
        "now, using your existing Jellyfin folder at $dataDir."

    /**
     * isNullOrBlank treats null, an empty string and spaces alike, so the text never reads
     * "Calrolia reconnected to ." with no name.
     */
    fun doneBody(serverName: String?): String =
        if (serverName.isNullOrBlank()) "Calrolia reconnected to your server."
        else "Calrolia reconnected to $serverName."

    /**
     * isBlank is true for "" and for whitespace-only text, so a detail of "  " gives the generic
     * sentence; any other detail is shown verbatim after "Windows reported: ".
     */
    fun failedBody(detail: String): String =
        if (detail.isBlank()) "Windows didn't say why. Try starting Jellyfin the way you normally do."
        else "Windows reported: $detail"

    fun imposterBody(serverName: String?, freshInstance: Boolean): String {
        // For example, a serverName of "Den" gives the phrase ending ("Den"), while null or blank
        // drops the parentheses entirely.
        val who = if (serverName.isNullOrBlank()) "The Jellyfin that answered on this PC"
                  else "The Jellyfin that answered on this PC (\"$serverName\")"
        // The fresh sentence starts with a space and is empty when false, so either way the
        // sentences join with single spaces: "...wrong library. It also reports..." or "...wrong
        // library. Your movies...".
        val fresh = if (freshInstance)
            " It also reports that its own setup was never finished, which usually " +
            "means a second, empty Jellyfin started instead of yours."
        else ""
        return "$who isn't the one Calrolia is connected to, so Calrolia stopped " +
            "rather than open the wrong library.$fresh Your movies, shows, and " +
            "watched history are on your own server, and nothing here has changed."
    }
}
