package com.calrolia.desktop

import androidx.compose.runtime.MutableState

/**
 * "Reset & reconfigure": tear down the remote connection, clear the watch
 * baseline, setup and sessions, then go back home and open the setup wizard.
 */
suspend fun resetToSetupWizard(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    onResetToHome: () -> Unit,
    serverWhenWizardOpened: MutableState<String?>,
    showWizard: MutableState<Boolean>,
) {
    // Runs first, while setup and sessions still exist for the teardown.
    tearDownRemoteBeforeClearing()
    deps.watchSync.clearBaseline()
    deps.setup.clearSetup()
    deps.sessions.reset()
    serverWhenWizardOpened.value = null
    onResetToHome()
    // Set last, after going home, so the wizard opens over the cleared state.
    showWizard.value = true
}
