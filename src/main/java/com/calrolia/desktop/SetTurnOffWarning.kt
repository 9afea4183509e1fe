package com.calrolia.desktop

import androidx.compose.runtime.MutableState

internal fun setTurnOffWarning(turnOffWarning: MutableState<String?>, value: String?) {
    turnOffWarning.value = value
}
