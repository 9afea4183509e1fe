package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.remote.DisableRemoteOutcome

/**
 * Tears down remote access (if this device is the hub), clears the watch baseline, the local
 * setup and the media session, then returns home and reopens the setup wizard.
 */
internal suspend fun resetToHome(
    tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome,
    onResetToHome: () -> Unit,
    showWizard: MutableState<Boolean>,
) {
    // The outcome is ignored; the local reset proceeds whatever teardown returns.
    tearDownRemoteIfHub()
    deps.watchSync.clearBaseline()
    deps.setup.clearSetup()
    deps.media.resetSession()
    onResetToHome()
    // The wizard opens only after everything above has been cleared.
    showWizard.value = true
}
