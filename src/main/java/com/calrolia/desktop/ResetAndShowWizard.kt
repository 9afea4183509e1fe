package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.seerr.SeerrPresence
import com.calrolia.tv.seerr.SeerrService
import com.calrolia.tv.server.ServerIdentity

/**
 * Tears down the remote side, clears the watch baseline, the setup and the
 * media sessions, forgets this server's settings, returns home and shows
 * the setup wizard again.
 */
internal suspend fun resetAndShowWizard(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    onResetToHome: () -> Unit,
    requestsSeerr: SeerrPresence,
    settingsRequests: MutableState<SeerrService?>,
    settingsIdentity: MutableState<ServerIdentity?>,
    settingsIsOwner: MutableState<Boolean>,
    serverWhenWizardOpened: MutableState<String?>,
    showWizard: MutableState<Boolean>,
) {
    // Awaited before any local clearing; if it throws, nothing below runs and baseline, setup,
    // sessions and settings stay intact.
    tearDownRemoteBeforeClearing()
    deps.watchSync.clearBaseline()
    deps.setup.clearSetup()
    deps.sessions.reset()
    forgetThisServersSettings(
        requestsSeerr = requestsSeerr,
        settingsRequests = settingsRequests,
        settingsIdentity = settingsIdentity,
        settingsIsOwner = settingsIsOwner,
    )
    // Cleared before going home and reopening the wizard, so the wizard starts with no server
    // recorded.
    setServerWhenWizardOpened(serverWhenWizardOpened, null)
    onResetToHome()
    // Shown last, after all state is cleared, so the wizard never opens over stale state.
    setShowWizard(showWizard, true)
}
