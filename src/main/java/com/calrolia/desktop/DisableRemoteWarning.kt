package com.calrolia.desktop

import com.calrolia.desktop.remote.DisableRemoteOutcome

/**
 * What to tell the user after turning watch-from-anywhere off: null when every step was confirmed,
 * otherwise which step could not be. A null outcome (Tailscale unreachable) counts as not clean.
 */
internal fun disableRemoteWarning(outcome: DisableRemoteOutcome?): String? {
    if (outcome?.clean == true) return null
    return "Watch-from-anywhere may still be on. " +
        when {
            outcome == null -> "Calrolia could not reach Tailscale to turn it off."
            !outcome.funnelDown -> "The public link could not be confirmed closed."
            !outcome.scopedUserRemoved -> "The link is closed, but the Calrolia Remote user is still on your server."
            else -> "The link is closed, but Calrolia's record of it could not be updated."
        } +
        " Try again, or check Tailscale on this PC."
}
