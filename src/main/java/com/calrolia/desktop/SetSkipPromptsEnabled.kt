package com.calrolia.desktop

/** Saves the "skip prompts" preference. */
internal suspend fun setSkipPromptsEnabled(on: Boolean) {
  // Not wrapped; a failed save propagates to the caller.
  deps.prefs.saveSkipPromptsEnabled(on)
}
