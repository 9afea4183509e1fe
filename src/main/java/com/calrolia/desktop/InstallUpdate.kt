/*
 * Installs the offered update by passing the release held in state, possibly null, to the
 * installer's press action.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.desktop.update.UpdateInstall
import com.calrolia.desktop.update.WindowsRelease

internal suspend fun installUpdate(
    updateInstall: UpdateInstall,
    updateAvailable: MutableState<WindowsRelease?>,
) {
    val release = updateAvailable.value
    updateInstall.press(release)
}
