package com.calrolia.desktop

/**
 * Mute-at-the-engine for development sessions on the desktop audio stack: when a dev audio
 * mode is armed, the effective volume is 0.0.
 */
object DevMute {
    /**
     * Only presence counts: any value, even "0" or "false", arms mute.
     */
    const val MUTE_ENV = "CALROLIA_DEV_MUTE"
    /**
     * Setting this mutes as well, even without MUTE_ENV. Unsetting both and leaving override null
     * unmutes.
     */
    const val AUTOPLAY_ENV = "CALROLIA_DEV_AUTOPLAY_ID"

    /** Explicit override of the environment-derived mute; null means use the environment. */
    @Volatile
    var override: Boolean? = null

    /** Mute when any audio-dev mode is armed:
     *  `CALROLIA_DEV_MUTE` states it explicitly; `CALROLIA_DEV_AUTOPLAY_ID` arms it
     *  implicitly, because autoplay plays without asking. */
    fun muted(): Boolean = override ?: fromEnvironment { System.getenv(it) }

    /**
     * Takes the environment lookup as a lambda, like [DesktopPaths], so the decision can be
     * tested with injected values.
     */
    fun fromEnvironment(env: (String) -> String?): Boolean =
        env("CALROLIA_DEV_MUTE") != null || env("CALROLIA_DEV_AUTOPLAY_ID") != null

    /** 0.0 under mute; otherwise the requested volume clamped to 0.0..1.0. */
    fun effectiveVolume(requested: Float, muted: Boolean = muted()): Float =
        if (muted) 0f else requested.coerceIn(0f, 1f)
}
