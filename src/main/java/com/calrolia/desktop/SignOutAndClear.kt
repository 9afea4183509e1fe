package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.settings.SettingsDevice

/**
 * Sign out: tells the service to drop the session, then forgets the token locally,
 * clears remote access and resets the media sessions.
 */
suspend fun signOutAndClear(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    settingsDevices: MutableState<List<SettingsDevice>?>,
) {
    tearDownRemoteBeforeClearing()
    // A failed server sign-out is swallowed so the local token is still cleared next.
    deps.accounts.sessionToken()?.let { token -> runCatching { deps.control.signOut(token) } }
    deps.accounts.clear()
    // Each step is wrapped on its own so one failure doesn't skip the rest.
    runCatching { deps.prefs.clearRemoteAccess() }
    runCatching { deps.sessions.reset() }
    setSettingsDevices(settingsDevices, null)
}
