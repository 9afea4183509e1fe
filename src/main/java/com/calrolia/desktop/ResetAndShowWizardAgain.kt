/*
 * Delegates to resetAndShowWizard, forwarding each of its eight arguments by the same name, so a
 * change to the reset steps or their order belongs in that function and not here.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.seerr.SeerrPresence
import com.calrolia.tv.seerr.SeerrService
import com.calrolia.tv.server.ServerIdentity

/**
 * Second entry point to the same reset; runs exactly the steps of
 * [resetAndShowWizard].
 */
internal suspend fun resetAndShowWizardAgain(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    onResetToHome: () -> Unit,
    requestsSeerr: SeerrPresence,
    settingsRequests: MutableState<SeerrService?>,
    settingsIdentity: MutableState<ServerIdentity?>,
    settingsIsOwner: MutableState<Boolean>,
    serverWhenWizardOpened: MutableState<String?>,
    showWizard: MutableState<Boolean>,
) {
    // This suspends until the whole reset has finished, so the remote teardown has already run
    // before local state is cleared and the wizard flag is set.
    resetAndShowWizard(
        tearDownRemoteBeforeClearing = tearDownRemoteBeforeClearing,
        onResetToHome = onResetToHome,
        requestsSeerr = requestsSeerr,
        settingsRequests = settingsRequests,
        settingsIdentity = settingsIdentity,
        settingsIsOwner = settingsIsOwner,
        serverWhenWizardOpened = serverWhenWizardOpened,
        showWizard = showWizard,
    )
}
