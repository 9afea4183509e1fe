/*
 * Saves the close-to-tray setting through the preferences dependency.
 */
package com.calrolia.desktop

private suspend fun saveCloseToTray(on: Boolean) = deps.prefs.saveCloseToTray(on)
