package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.remote.DisableRemoteOutcome
import com.calrolia.tv.remote.CpResult

/**
 * Full reset after account deletion: tear down remote hosting, clear the watch-sync baseline,
 * wipe the credential store, reset media/setup, drop back to the start screen, and show the setup wizard.
 * Only clears + routes once a delete-account is confirmed by the CP (or when there is no
 * session to delete); on an error the user stays signed in and sees [settingsDeleteError].
 */
private suspend fun resetAccountState(
    tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome,
    onResetToHome: () -> Unit,
    showWizard: MutableState<Boolean>,
    settingsDeleteError: MutableState<String?>,
) {
    // Runs before the delete request, so remote hosting is torn down even if deletion then fails.
    tearDownRemoteIfHub()
    val sessionToken = deps.accounts.sessionToken()
    // With no session there is nothing server-side to delete; the local wipe still proceeds.
    if (sessionToken != null) {
        when (val r = deps.control.deleteAccount(sessionToken)) {
            is CpResult.Ok -> Unit
            is CpResult.Error -> { settingsDeleteError.value = "Couldn't delete your account: ${r.message}"; return }
        }
    }
    // Reached only after the CP confirms or with no session, so a failed delete keeps credentials
    // intact.
    deps.watchSync.clearBaseline(); deps.accounts.clear(); deps.setup.clearSetup(); deps.media.resetSession()
    onResetToHome(); showWizard.value = true
}
