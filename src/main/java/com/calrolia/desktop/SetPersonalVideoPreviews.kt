package com.calrolia.desktop

/** Saves the "personal video previews" preference. */
internal suspend fun setPersonalVideoPreviews(on: Boolean) {
  // Not wrapped; a failed save propagates to the caller.
  deps.prefs.savePersonalVideoPreviews(on)
}
