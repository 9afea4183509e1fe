/*
 * Persists the auto-play-next toggle; unlike saveAudioLanguage, failures reach the caller.
 */
package com.calrolia.desktop

suspend fun saveAutoPlayNext(on: Boolean) = deps.prefs.saveAutoPlayNextEnabled(on)
