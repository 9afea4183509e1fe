package com.calrolia.desktop

/** Persists the volume-normalization pref. Errors propagate to the caller. */
private suspend fun saveVolumeNormalization(on: Boolean) {
    // There is no catch here, so callers must handle a failed write themselves.
    deps.prefs.saveVolumeNormalization(on)
}
