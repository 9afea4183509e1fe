/*
 * Persists the close-to-tray setting through deps.prefs; any exception propagates to callers.
 */
package com.calrolia.desktop

suspend fun saveCloseToTray(on: Boolean) = deps.prefs.saveCloseToTray(on)
