package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.settings.SettingsDevice

internal fun setSettingsDevices(settingsDevices: MutableState<List<SettingsDevice>?>, value: List<SettingsDevice>?) {
    settingsDevices.value = value
}
