package com.calrolia.desktop.remote

/**
 * How this PC stands toward the away road when uninstalling, with the
 * reason for each answer.
 */
public sealed interface UninstallStanding {
    /** No funnel is up, so there is nothing to take down. */
    public data object NothingUp : UninstallStanding
    /** This PC publishes the road, for the given reason. */
    public data class Publisher(val because: String) : UninstallStanding
    /**
     * This PC stood down for the server beside the media server, and
     * Tailscale here could be read.
     */
    public data object StoodDownCarrying : UninstallStanding
    /** A road left to another machine, with a token and the reason. */
    public data class LeaveAlone(val token: String, val why: String) : UninstallStanding
}

/**
 * Read this PC's standing from the funnel Tailscale reports here
 * ([localFunnel], null when Tailscale could not be read) and the other
 * [evidence] on this PC. [funnelBasis] picks the wording of the
 * unproven answer.
 */
public fun uninstallStanding(
    localFunnel: Set<Int>?,
    evidence: PublisherEvidence,
    funnelBasis: Boolean = true,
): UninstallStanding = when {
    // This check must stay first. Every later branch treats any non-null set, even an empty one,
    // as Tailscale showing a funnel here.
    localFunnel != null && localFunnel.isEmpty() -> UninstallStanding.NothingUp
    evidence.serverHere ->
        UninstallStanding.Publisher("the media server runs on this PC")
    evidence.stoodDown -> when {
        localFunnel != null ->
            UninstallStanding.StoodDownCarrying
        else -> UninstallStanding.LeaveAlone(
            "stood-down",
            "this PC stood down for the Calrolia server beside the " +
                "media server, which carries the away road now, and " +
                "Tailscale here could not be read to find a funnel of " +
                "this PC's own",
        )
    }
    // Reached with a non-empty set and no stand-down.
    localFunnel != null ->
        UninstallStanding.Publisher(
            "Tailscale on this PC carries a funnel of ours",
        )
    // Reached only when Tailscale could not be read, since both empty and non-empty sets are
    // handled above.
    evidence.recordedHere ->
        UninstallStanding.Publisher(
            "watching from away was turned on at this PC",
        )
    else -> {
        val why = if (funnelBasis) {
            "nothing on this PC shows it published the away road - " +
                "there is no record that watching from away was turned " +
                "on here, the stored server address does not show the " +
                "media server is on this PC, and " +
                "Tailscale here could not be read - so the road is " +
                "left to the machine that published it"
        } else {
            "nothing on this PC shows it published the away road - " +
                "there is no record that watching from away was turned " +
                "on here, and no stored server or record to judge a " +
                "funnel by - so " +
                "the road is left to the machine that published it"
        }
        UninstallStanding.LeaveAlone("unproven", why)
    }
}
