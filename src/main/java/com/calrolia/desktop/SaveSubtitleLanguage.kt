package com.calrolia.desktop

/** Persists the preferred subtitle language. Best-effort: a write error is swallowed. */
private suspend fun saveSubtitleLanguage(code: String) {
    // The Result is dropped, so callers never learn whether the save failed.
    runCatching { deps.prefs.saveSubtitleLanguage(code) }
}
