package com.calrolia.desktop

/**
 * Saves the audio language preference; a failure while saving is
 * swallowed.
 */
internal suspend fun setAudioLanguage(code: String) {
  // Result is discarded, so callers cannot tell whether saving succeeded.
  runCatching {
    deps.prefs.saveAudioLanguage(code)
  }
}
