package com.calrolia.tv.player

import com.calrolia.tv.data.AppPrefs

/**
 * The playback preferences the player reads from plain (non-suspending) code. They mirror the stored ones and are
 * refreshed from [AppPrefs] each time a title is resolved.
 */
object PlaybackPrefs {
    @Volatile
    private var audioLanguage: String? = null

    /** Whether next-up may start the next episode after the end card. */
    @Volatile
    internal var autoPlayNextEnabled: Boolean = true
        private set

    /** Whether skip intro/credits buttons are offered. */
    @Volatile
    internal var skipPromptsEnabled: Boolean = true
        private set

    /** The preferred audio language in force (an ISO 639 code), or null to keep each title's own default. */
    fun effectiveAudioLanguage(): String? = audioLanguage?.trim()?.takeIf { it.isNotEmpty() && !it.equals("auto", true) }

    /** Copies the stored preferences; a failed read keeps the values held. */
    internal suspend fun refresh(prefs: AppPrefs) {
        runCatching {
            audioLanguage = prefs.audioLanguage()
            autoPlayNextEnabled = prefs.autoPlayNextEnabled()
            skipPromptsEnabled = prefs.skipPromptsEnabled()
        }
    }
}
