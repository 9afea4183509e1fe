package com.calrolia.desktop

/** Saves the "auto-play next" preference. */
internal suspend fun setAutoPlayNextEnabled(on: Boolean) {
  // Not wrapped; a failed save propagates to the caller.
  deps.prefs.saveAutoPlayNextEnabled(on)
}
