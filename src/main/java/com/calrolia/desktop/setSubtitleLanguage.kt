/*
 * Saves the subtitle language code, which may be null, and runCatching discards any exception.
 */
package com.calrolia.desktop

internal suspend fun setSubtitleLanguage(code: String?) {
    runCatching { deps.prefs.saveSubtitleLanguage(code) }
}
