package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.settings.SettingsDevice

/** Signs out of the Calrolia account, then clears the stored account, remote access and media sessions. */
internal suspend fun signOutEverywhere(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    settingsDevices: MutableState<List<SettingsDevice>?>,
) {
    tearDownRemoteBeforeClearing()
    // A failed server sign-out is ignored; the local account is cleared regardless.
    deps.accounts.sessionToken()?.let { token -> runCatching { deps.control.signOut(token) } }
    deps.accounts.clear()
    // Wrapped so a failure here still lets the session reset run.
    runCatching { deps.prefs.clearRemoteAccess() }
    runCatching { deps.sessions.reset() }
    settingsDevices.value = null
}
