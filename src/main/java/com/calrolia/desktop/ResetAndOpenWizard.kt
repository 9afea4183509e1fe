package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.seerr.SeerrPresence
import com.calrolia.tv.seerr.SeerrService
import com.calrolia.tv.server.ServerIdentity

/**
 * "Change server" from the desktop Settings menu: hard-reset to a blank wizard.
 *
 * Tears down the remote connection for the server we're leaving, clears the watch-sync baseline,
 * the Jellyfin setup and the media sessions, forgets the old server's settings, then returns to
 * home and reopens the wizard.
 */
suspend fun resetAndOpenWizard(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    onResetToHome: () -> Unit,
    requestsSeerr: SeerrPresence?,
    settingsRequestsState: MutableState<SeerrService>,
    settingsIdentityState: MutableState<ServerIdentity?>,
    settingsIsOwnerState: MutableState<Boolean?>,
    serverWhenWizardOpenedState: MutableState<String?>,
    showWizardState: MutableState<Boolean>,
) {
    // Runs first so the teardown still sees the old server's setup and sessions, which the next
    // three calls clear.
    tearDownRemoteBeforeClearing()
    deps.watchSync.clearBaseline()
    deps.setup.clearSetup()
    deps.sessions.reset()
    forgetThisServersSettings(requestsSeerr, settingsRequestsState, settingsIdentityState, settingsIsOwnerState)
    setServerWhenWizardOpened(serverWhenWizardOpenedState, null)
    onResetToHome()
    // The wizard is shown only after the return to home, so it opens over the reset screen.
    setShowWizard(showWizardState, true)
}
