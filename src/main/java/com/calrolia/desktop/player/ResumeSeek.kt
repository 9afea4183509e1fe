package com.calrolia.desktop.player

import kotlinx.coroutines.delay

/**
 * Places the resumed film at its saved slider position and verifies the landing.
 *
 * The confirm gate is **position-based** ([landed]), never a paused flag: a resume may
 * legitimately play while settling, so a paused flag would discard a genuine landing.
 */
object ResumeSeek {
    const val MEDIA_TIMEOUT_MS = 8_000L
    const val SETTLE_MS = 250L
    const val POLL_MS = 100L
    const val CONFIRM_BUDGET_MS = 6_000L
    const val RETRY_AFTER_MS = 2_000L
    // Remote-source caps: looser than the file caps above, since a remote stream can take much
    // longer to report media and to converge on a seek.
    const val REMOTE_MEDIA_TIMEOUT_MS = 30_000L
    const val REMOTE_CONFIRM_BUDGET_MS = 30_000L
    const val REMOTE_RETRY_AFTER_MS = 4_000L
    const val SHORT_LANDING_WINDOW_MS = 20_000L
    // How long a rise from the recorded below-target position must be observed before it counts
    // as playback advancing.
    const val ADVANCE_PROOF_MS = 1_000L
    const val TOLERANCE = 1.5f

    /**
     * Wait for [player] to hold media (bounded by [mediaTimeoutMs]), wait [settleMs], then seek
     * to [targetSliderPos]. Reports `true` once media arrived and the seek fired, `false` on a
     * timeout (there is no media to seek). Landing is verified separately by [confirm].
     */
    suspend fun placeTheFilm(
        player: CalroliaVideoPlayerState,
        targetSliderPos: Float,
        mediaTimeoutMs: Long = MEDIA_TIMEOUT_MS,
        settleMs: Long = SETTLE_MS,
        pollMs: Long = POLL_MS,
    ): Boolean {
        var waited = 0L
        // Waiting is counted in poll steps, not clock time; with the defaults that is at most 80
        // polls of 100 ms.
        while (waited < mediaTimeoutMs && !player.hasMedia) {
            delay(pollMs)
            waited += pollMs
        }
        // The loop also ends on timeout, so media is checked again before seeking.
        if (!player.hasMedia) return false
        delay(settleMs)
        player.seekTo(targetSliderPos)
        return true
    }

    /**
     * Verify a [placeTheFilm] landing. Returns `false` at once when [placed] is `false` (the seek
     * never fired). With [requireMotion] the check is delegated to [confirmAway]; otherwise the
     * position is polled until it lands within [tolerance] of [targetSliderPos] or [budgetMs]
     * runs out, re-seeking every [retryAfterMs] while media is present.
     */
    suspend fun confirm(
        player: CalroliaVideoPlayerState,
        targetSliderPos: Float,
        placed: Boolean,
        budgetMs: Long = CONFIRM_BUDGET_MS,
        retryAfterMs: Long = RETRY_AFTER_MS,
        pollMs: Long = POLL_MS,
        tolerance: Float = TOLERANCE,
        requireMotion: Boolean = false,
        onReseek: () -> Unit = {},
        shortLandingWindow: Float = 0f,
        advanceProofMs: Long = ADVANCE_PROOF_MS,
        heldByApp: () -> Boolean = { false },
    ): Boolean {
        if (!placed) return false
        return if (requireMotion) {
            confirmAway(player, targetSliderPos, budgetMs, retryAfterMs, pollMs, tolerance, onReseek, shortLandingWindow, advanceProofMs, heldByApp)
        } else {
            var elapsed = 0L
            var sinceSeek = 0L
            while (elapsed < budgetMs) {
                if (landed(player.sliderPos, targetSliderPos, tolerance)) return true
                delay(pollMs)
                elapsed += pollMs
                sinceSeek += pollMs
                // With the defaults the seek repeats every 20 polls (2,000 ms).
                if (sinceSeek >= retryAfterMs) {
                    sinceSeek = 0L
                    if (player.hasMedia) {
                        player.seekTo(targetSliderPos)
                        onReseek()
                    }
                }
            }
            // One last check after the budget, so a landing during the final poll still counts.
            landed(player.sliderPos, targetSliderPos, tolerance)
        }
    }

    /**
     * The motion-aware confirm loop. A landing counts once the player is paused on it, or once
     * two successive samples on it show playback moving forward. A position within
     * [shortLandingWindow] below the target is accepted as settled. Further below, a position
     * that rises above its recorded starting point for at least [advanceProofMs] means playback
     * is advancing from the wrong place: the seek is retried (no more often than [retryAfterMs])
     * and the result is `false` if that state is still open when [budgetMs] runs out. While
     * [heldByApp] reports `true`, the budget does not advance.
     */
    private suspend fun confirmAway(
        player: CalroliaVideoPlayerState,
        targetSliderPos: Float,
        budgetMs: Long,
        retryAfterMs: Long,
        pollMs: Long,
        tolerance: Float,
        onReseek: () -> Unit,
        shortLandingWindow: Float,
        advanceProofMs: Long,
        heldByApp: () -> Boolean,
    ): Boolean {
        var elapsed = 0L
        var sinceSeek = 0L
        var lastPlaying: Float? = null
        var belowSinceMs: Long? = null
        var belowFromPos = 0f
        var belowDescending = false // playback was seen advancing below the target
        while (true) {
            // held time does not count against the budget
            if (heldByApp()) {
                // Dropping the last playing sample keeps a sample taken before the hold from being
                // compared with one taken after it. Elapsed time does not grow here, so the loop
                // runs for as long as the hold lasts.
                lastPlaying = null
                delay(pollMs)
                continue
            }
            val snapshotPos = player.sliderPos
            if (landed(snapshotPos, targetSliderPos, tolerance)) {
                belowSinceMs = null
                belowDescending = false // a landing inside tolerance clears the below-target state
                if (!player.isPlaying) return true
                // playing on the landing: confirmed once a later sample shows it moving forward
                if (lastPlaying != null && snapshotPos > lastPlaying) return true
                lastPlaying = snapshotPos
            } else if (snapshotPos >= targetSliderPos - shortLandingWindow) {
                // close enough below the target: treated as settled, not as a miss
                lastPlaying = null
                belowSinceMs = null
                belowDescending = false
            } else {
                lastPlaying = null
                // Sinking lower moves the reference down, so only a rise from the lowest point
                // seen counts as advancing.
                if (belowSinceMs == null || snapshotPos < belowFromPos) {
                    // first sighting below the target, or lower than the recorded position:
                    // (re)start the measure from here
                    belowSinceMs = elapsed
                    belowFromPos = snapshotPos
                } else if (snapshotPos > belowFromPos) {
                    // risen from the recorded position; only counts once observed long enough
                    if (elapsed - belowSinceMs >= advanceProofMs) {
                        belowDescending = true
                        // sinceSeek starts at zero, so no re-seek fires until retryAfterMs has
                        // passed since the confirm began.
                        if (sinceSeek >= retryAfterMs && player.hasMedia) {
                            player.seekTo(targetSliderPos)
                            onReseek()
                            sinceSeek = 0L
                            // belowDescending stays set after the re-seek until a landing or the
                            // short window clears it, so a timeout right after a re-seek still
                            // returns false.
                            belowSinceMs = null // the re-seek starts a fresh measure
                        }
                    }
                }
            }
            // The budget is checked only after the sample is judged, so the last sample still
            // counts. Timing out fails only while a rise below the target is still open; a
            // position that stays low without rising, or a landing not yet proven by motion,
            // returns true.
            if (elapsed >= budgetMs) return !belowDescending
            delay(pollMs)
            elapsed += pollMs
            sinceSeek += pollMs
        }
    }

    /**
     * Whether [actualSliderPos] has reached [targetSliderPos], allowing [tolerance] short of it.
     */
    fun landed(actualSliderPos: Float, targetSliderPos: Float, tolerance: Float = TOLERANCE): Boolean =
        actualSliderPos >= targetSliderPos - tolerance
}
