/*
 * Changes the user's password and publishes the result into two Compose state holders. The outcome
 * is written before the busy flag is cleared, so the outcome is already set when busy turns false.
 * Callers set the busy flag before invoking.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.tv.settings.PasswordChangeOutcome

private class ChangePasswordAction(
    private val current: String,
    private val next: String,
    private val settingsPasswordOutcome: MutableState<PasswordChangeOutcome?>,
    private val settingsPasswordBusy: MutableState<Boolean>,
) {
    suspend fun invoke() {
        // Any failure of the call is reported as an unreachable server.
        val outcome = try {
            deps.password.changeMyPassword(current, next)
        } catch (e: Throwable) {
            PasswordChangeOutcome.UNREACHABLE
        }
        settingsPasswordOutcome.value = outcome
        settingsPasswordBusy.value = false
    }
}
