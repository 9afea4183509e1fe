/*
 * Turns off the remote and publishes the resulting on-state and warning.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.desktop.remote.DisableRemoteOutcome

internal suspend fun disableRemote(
    tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome?,
    remoteIsOn: MutableState<Boolean>,
    turnOffWarning: MutableState<String?>,
) {
    val outcome = tearDownRemoteIfHub()
    // A null outcome counts as unclean, leaving the remote marked on.
    val clean = outcome?.clean ?: false
    remoteIsOn.value = !clean
    turnOffWarning.value = disableRemoteWarning(outcome)
}
