/*
 * Tears down the remote first, deletes the account on the server when a session token exists, then
 * clears local sync, account, setup and session state and reopens the wizard.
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
    tearDownRemoteBeforeClearing()
    val token = deps.accounts.sessionToken()
    if (token != null) {
        when (val r = deps.control.deleteAccount(token)) {
            is CpResult.Ok -> Unit
            is CpResult.Error -> {
                settingsDeleteError.value =
                    "Couldn't delete your account: ${r.message}"
                // On a delete error it returns before clearing anything locally, so the error
                // shows.
                return
            }
        }
    }
    deps.watchSync.clearBaseline()
    deps.accounts.clear()
    deps.setup.clearSetup()
    deps.sessions.reset()
    onResetToHome()
    showWizard.value = true
}
