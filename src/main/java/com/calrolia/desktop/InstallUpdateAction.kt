/*
 * Starts installing whichever release the shared state holds at the moment of invocation.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.desktop.update.UpdateInstall
import com.calrolia.desktop.update.WindowsRelease

private class InstallUpdateAction(
    private val updateInstall: UpdateInstall,
    private val updateAvailable: MutableState<WindowsRelease?>,
) {
    suspend fun invoke() {
        // The release is read on each call, not at construction, and a null value goes to press
        // unchanged.
        val release = updateAvailable.value
        updateInstall.press(release)
    }
}
