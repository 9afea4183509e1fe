/*
 * Stores the personal video previews toggle via deps.prefs, without catching failures.
 */
package com.calrolia.desktop

suspend fun savePersonalVideoPreviews(on: Boolean) = deps.prefs.savePersonalVideoPreviews(on)
