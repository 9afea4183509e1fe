package com.calrolia.desktop

import androidx.compose.runtime.MutableState

internal fun setServerWhenWizardOpened(serverWhenWizardOpened: MutableState<String?>, value: String?) {
    serverWhenWizardOpened.value = value
}
