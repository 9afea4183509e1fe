package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.settings.PasswordChangeOutcome
import kotlinx.coroutines.CoroutineScope

/// Submits the self-service password change and publishes the outcome.
/// A throw maps to UNREACHABLE, so the busy flag is always cleared.
class ChangePasswordLauncher(
    private val current: String,
    private val next: String,
    private val settingsPasswordOutcome: MutableState<PasswordChangeOutcome?>,
    private val settingsPasswordBusy: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // runCatching also catches CancellationException, so a cancelled change reports
        // UNREACHABLE instead of propagating.
        val out = runCatching { deps.password.changeMyPassword(current, next) }
            .getOrDefault(PasswordChangeOutcome.UNREACHABLE)
        settingsPasswordOutcome.value = out
        // The outcome is written first, so it is set by the time busy reads false.
        settingsPasswordBusy.value = false
    }
}
