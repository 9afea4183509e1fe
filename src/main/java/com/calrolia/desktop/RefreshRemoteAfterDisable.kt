package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.remote.DisableRemoteOutcome

/**
 * Runs [tearDownRemoteIfHub] and updates [remoteIsOn] and [turnOffWarning] from its outcome.
 * The remote counts as off only when the outcome reports a clean teardown; a null or non-clean
 * outcome leaves it on. The warning text comes from [disableRemoteWarning].
 */
internal suspend fun refreshRemoteAfterDisable(
    remoteIsOn: MutableState<Boolean>,
    turnOffWarning: MutableState<String?>,
    tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome?,
) {
    val outcome = tearDownRemoteIfHub()
    // Null and clean == false both keep the remote shown as on; only clean == true turns it off.
    setRemoteIsOn(remoteIsOn, outcome?.clean != true)
    setTurnOffWarning(turnOffWarning, disableRemoteWarning(outcome))
}
