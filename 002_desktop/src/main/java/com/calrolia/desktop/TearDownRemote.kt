package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.desktop.remote.DisableRemoteOutcome

/** Turn "watch from anywhere" off. The remote stays marked on unless the outcome
 * is clean, and the user is told which step could not be confirmed. */
internal suspend fun tearDownRemote(
    remoteIsOn: MutableState<Boolean>,
    turnOffWarning: MutableState<String?>,
    tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome?,
) {
    val outcome = tearDownRemoteIfHub()
    // A null outcome (Tailscale unreachable) counts as not clean.
    val clean = outcome?.clean == true
    // The remote is marked off only when every step is confirmed, so the user can retry.
    setRemoteIsOn(remoteIsOn, !clean)
    setTurnOffWarning(
        turnOffWarning,
        if (clean) {
            null
        } else {
            "Watch-from-anywhere may still be on. " +
                when {
                    outcome == null -> "Calrolia could not reach Tailscale to turn it off."
                    !outcome.funnelDown -> "The public link could not be confirmed closed."
                    !outcome.scopedUserRemoved -> "The link is closed, but the Calrolia Remote user is still on your server."
                    else -> "The link is closed, but Calrolia's record of it could not be updated."
                } +
                " Try again, or check Tailscale on this PC."
        },
    )
}
