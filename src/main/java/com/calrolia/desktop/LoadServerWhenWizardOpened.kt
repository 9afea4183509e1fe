package com.calrolia.desktop

import androidx.compose.runtime.MutableState

internal suspend fun loadServerWhenWizardOpened(
    serverWhenWizardOpened: MutableState<String?>,
    showWizard: MutableState<Boolean>,
    onResetToHome: () -> Unit,
) {
    // A failure while reading the stored connection just leaves no server recorded.
    serverWhenWizardOpened.value = runCatching { deps.setup.connection()?.serverUrl }.getOrNull()
    // The server is read before the reset and the wizard runs, so it reflects the earlier stored
    // connection.
    onResetToHome()
    showWizard.value = true
}
