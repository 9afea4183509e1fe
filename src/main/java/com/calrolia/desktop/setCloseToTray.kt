/*
 * Saves the close-to-tray preference, and any exception from the save reaches the caller.
 */
package com.calrolia.desktop

internal suspend fun setCloseToTray(on: Boolean) {
    deps.prefs.saveCloseToTray(on)
}
