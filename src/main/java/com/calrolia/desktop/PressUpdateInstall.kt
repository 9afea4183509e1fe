package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.update.UpdateInstall
import com.calrolia.desktop.update.WindowsRelease

/** Presses the update install button: runs [updateInstall] against the release held in [updateAvailable]. */
internal suspend fun pressUpdateInstall(
    updateInstall: UpdateInstall,
    updateAvailable: MutableState<WindowsRelease?>,
) {
    // The release is read at press time, so the latest value of updateAvailable is passed to
    // press.
    updateInstall.press(readUpdateAvailable(updateAvailable))
}
