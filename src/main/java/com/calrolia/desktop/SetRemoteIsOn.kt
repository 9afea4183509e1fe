package com.calrolia.desktop

import androidx.compose.runtime.MutableState

internal fun setRemoteIsOn(remoteIsOn: MutableState<Boolean>, value: Boolean) {
    remoteIsOn.value = value
}
