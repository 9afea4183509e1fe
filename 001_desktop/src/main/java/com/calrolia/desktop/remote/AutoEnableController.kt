package com.calrolia.desktop.remote

/**
 * The plain-language note to show next to the watch-away control after an automatic
 * re-enable attempt, or null when the outcome is a success or has nothing worth saying.
 * Exhaustive over [AutoEnableOutcome], so every outcome has a deliberate answer.
 */
internal fun autoEnableBadge(outcome: AutoEnableOutcome): String? = when (outcome) {
    // Success needs no note; a null badge also makes autoEnableNotice return null, so nothing
    // renders for these.
    AutoEnableOutcome.Enabled, AutoEnableOutcome.AlreadyLive -> null
    // Another attempt is already running, so this one has nothing of its own to report.
    AutoEnableOutcome.Busy -> null
    AutoEnableOutcome.TurnedOff -> null // off is not a failure
    // These three stay silent too, though none is a success; only the outcomes below ever produce
    // a sentence.
    AutoEnableOutcome.NotReady, AutoEnableOutcome.NotEntitled, AutoEnableOutcome.NotColocated -> null
    // Each sentence from here on renders in alarm styling unless autoEnableBadgeIsCalm says
    // otherwise.
    AutoEnableOutcome.NeedsSignIn -> "Your Calrolia session expired. Open \"Watch from anywhere\" to sign in again."
    AutoEnableOutcome.NeedsTailscaleLogin -> "Watch-from-anywhere needs a quick Tailscale sign-in. Open \"Watch from anywhere\" to finish."
    AutoEnableOutcome.NeedsFunnelEnable -> "Your Tailscale account has not allowed public addresses yet. Open \"Watch from anywhere\" for the one link that turns it on."
    AutoEnableOutcome.Failed -> "Couldn't turn watch-from-anywhere back on automatically. Open \"Watch from anywhere\" to retry."
    // The companion now shares the library, so this PC stepped back; informational, not an alarm.
    AutoEnableOutcome.YieldedToCompanion -> "Your NAS shares your library outside your home now, so this PC no longer does. Open \"Watch from anywhere\" here to take it back."
    // A server was found on the home network but could not be confirmed as this host's own.
    AutoEnableOutcome.ServerNotVerified -> "Calrolia found a server on your home network but couldn't confirm it's yours. Open Calrolia on the machine that runs your server to check."
    // Turning watch-from-anywhere on was requested, but this PC has not finished its one-time setup.
    AutoEnableOutcome.NeedsSetup -> "Someone asked to turn watch-from-anywhere on, but this PC still needs its one-time setup. Open \"Watch from anywhere\" to finish."
    // The account record for this server is gone, so there is nothing left to re-enable.
    AutoEnableOutcome.RecordGone -> "This server is no longer on your account. Watching away from home is off."
}

/** True for the outcomes that should render calm rather than alarm. */
internal fun autoEnableBadgeIsCalm(outcome: AutoEnableOutcome): Boolean = when (outcome) {
    // Only this outcome is calm; every other outcome with a sentence, RecordGone included, gets
    // alarm styling.
    AutoEnableOutcome.YieldedToCompanion -> true
    else -> false
}

/**
 * The full notice to render, or null when the outcome means there is nothing to say: pairs
 * [autoEnableBadge]'s sentence with [autoEnableBadgeIsCalm]'s tone in one place, so a caller
 * choosing a color/style is not separately re-deriving it from the same outcome elsewhere.
 */
internal fun autoEnableNotice(outcome: AutoEnableOutcome): AutoEnableNotice? =
    autoEnableBadge(outcome)?.let { AutoEnableNotice(it, autoEnableBadgeIsCalm(outcome)) }
