/*
 * Saves the volume normalization preference, and any exception from the save reaches the caller.
 */
package com.calrolia.desktop

internal suspend fun setVolumeNormalization(on: Boolean) {
    deps.prefs.saveVolumeNormalization(on)
}
