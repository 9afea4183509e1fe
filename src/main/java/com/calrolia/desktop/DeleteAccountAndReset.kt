/*
 * Deletes the account on the server and then clears local sync, account, setup and session state
 * before reopening the setup wizard.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.remote.CpResult

internal suspend fun deleteAccountAndReset(
    tearDownRemoteBeforeClearing: suspend () -> Unit,
    onResetToHome: () -> Unit,
    showWizard: MutableState<Boolean>,
    settingsDeleteError: MutableState<String?>,
) {
    // Teardown runs first, so it has already happened even if the server refuses the deletion
    // below.
    tearDownRemoteBeforeClearing()
    val token = deps.accounts.sessionToken()
    // With no session token, the server call is skipped and only local state is cleared.
    if (token != null) {
        val result = deps.control.deleteAccount(token)
        // Keep local state intact when the server refused the deletion.
        if (result is CpResult.Error) {
            settingsDeleteError.value = "Couldn't delete your account: ${result.message}"
            return
        }
    }
    deps.watchSync.clearBaseline()
    deps.accounts.clear()
    deps.setup.clearSetup()
    deps.sessions.reset()
    onResetToHome()
    showWizard.value = true
}
