package com.calrolia.desktop

import androidx.compose.runtime.MutableState

/** Tears down remote state, clears sync, setup and sessions, then returns home with the setup wizard shown. */
suspend fun resetToHome(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    onResetToHome: () -> Unit,
    serverWhenWizardOpened: MutableState<String?>,
    showWizard: MutableState<Boolean>,
) {
    // Awaited before anything is cleared, so if it throws, sync, setup and sessions stay
    // untouched.
    tearDownRemoteBeforeClearing()
    deps.watchSync.clearBaseline()
    deps.setup.clearSetup()
    deps.sessions.reset()
    serverWhenWizardOpened.value = null
    onResetToHome()
    showWizard.value = true
}
