package com.calrolia.desktop

// Failures are swallowed.
suspend fun saveAudioLanguage(code: String?) = runCatching { deps.prefs.saveAudioLanguage(code) }.let { }
