/*
 * Passes the on/off flag straight to deps.prefs.savePersonalVideoPreviews without further logic.
 */
package com.calrolia.desktop

suspend fun savePersonalVideoPreviews(on: Boolean) {
    deps.prefs.savePersonalVideoPreviews(on)
}
