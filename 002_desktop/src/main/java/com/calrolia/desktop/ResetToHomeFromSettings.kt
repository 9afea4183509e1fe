package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.remote.DisableRemoteOutcome

/**
 * Same reset sequence as [resetToHome], used by a second entry point.
 */
internal suspend fun resetToHomeFromSettings(
    tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome,
    onResetToHome: () -> Unit,
    showWizard: MutableState<Boolean>,
) {
    // Keep this order identical to resetToHome so both entry points reset alike.
    tearDownRemoteIfHub()
    deps.watchSync.clearBaseline()
    deps.setup.clearSetup()
    deps.media.resetSession()
    onResetToHome()
    showWizard.value = true
}
