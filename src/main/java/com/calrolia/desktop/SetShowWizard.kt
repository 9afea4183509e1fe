package com.calrolia.desktop

import androidx.compose.runtime.MutableState

internal fun setShowWizard(showWizard: MutableState<Boolean>, value: Boolean) {
    showWizard.value = value
}
