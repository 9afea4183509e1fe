/*
 * Clears this server's setup, sessions, sync baseline and per-server settings, then reopens the
 * wizard; unlike deleteAccountAndReset, it never calls deps.accounts.clear(), so account data
 * stays.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.seerr.SeerrPresence
import com.calrolia.tv.seerr.SeerrService
import com.calrolia.tv.server.ServerIdentity

internal suspend fun resetServerSettings(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    onResetToHome: () -> Unit,
    requestsSeerr: SeerrPresence,
    settingsRequests: MutableState<SeerrService>,
    settingsIdentity: MutableState<ServerIdentity?>,
    settingsIsOwner: MutableState<Boolean>,
    serverWhenWizardOpened: MutableState<String?>,
    showWizard: MutableState<Boolean>,
) {
    // Teardown runs before any local state is cleared.
    tearDownRemoteBeforeClearing()
    deps.watchSync.clearBaseline()
    deps.setup.clearSetup()
    deps.sessions.reset()
    forgetThisServersSettings(requestsSeerr, settingsRequests, settingsIdentity, settingsIsOwner)
    // Set to null, whereas rememberWizardServerUrl stores the current URL here before showing the
    // wizard.
    serverWhenWizardOpened.value = null
    onResetToHome()
    showWizard.value = true
}
