/*
 * Remembers the configured server URL, then returns home and opens the setup wizard.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState

internal suspend fun rememberWizardServerUrl(
    onResetToHome: () -> Unit,
    serverWhenWizardOpened: MutableState<String?>,
    showWizard: MutableState<Boolean>,
) {
    // A failure while reading the connection is swallowed, so null is stored as the remembered
    // URL.
    val current = runCatching { deps.setup.connection()?.serverUrl }.getOrNull()
    serverWhenWizardOpened.value = current
    onResetToHome()
    showWizard.value = true
}
