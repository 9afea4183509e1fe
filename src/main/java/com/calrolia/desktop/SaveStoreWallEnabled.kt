package com.calrolia.desktop

/** Persists one Store wall's visibility toggle. Best-effort, like [saveSubtitleLanguage]: a failed
 *  write is swallowed. */
private suspend fun saveStoreWallEnabled(wallId: String, on: Boolean) {
    // The Result is ignored, so a failed toggle write leaves no trace.
    runCatching { deps.prefs.saveStoreWallEnabled(wallId, on) }
}
