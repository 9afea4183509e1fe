package com.calrolia.desktop.player

import kotlinx.coroutines.delay

/**
 * Resume-seek handling in two phases:
 *
 * 1. [placeTheFilm] — wait until the player reports an open media (bounded by
 *    [MEDIA_TIMEOUT_MS]), settle [SETTLE_MS] more, then issue the initial seek.
 * 2. [confirm] — poll [CalroliaVideoPlayerState.sliderPos] until it lands within
 *    [TOLERANCE] of the target or [CONFIRM_BUDGET_MS] elapses, re-applying the
 *    target every [RETRY_AFTER_MS] while it has not landed.
 *
 * Driven on the wall clock via the player's slider position and media state, so
 * it gives up after a bounded time instead of hanging.
 */
object ResumeSeek {
    /** Max wait for the player to report an open media before the initial seek. */
    const val MEDIA_TIMEOUT_MS: Long = 8_000

    /** Settle past "media open" before the initial seek. */
    const val SETTLE_MS: Long = 250

    /** Slider-position poll cadence for both phases. */
    const val POLL_MS: Long = 100

    /** Total wall time the confirm loop may spend re-applying the seek. */
    const val CONFIRM_BUDGET_MS: Long = 6_000

    /** Min gap between successive seek re-applies. */
    const val RETRY_AFTER_MS: Long = 2_000

    /** Land-within tolerance, in slider units. */
    const val TOLERANCE: Float = 1.5f

    /**
     * Phase 1 — wait for the open media, settle, then place the film at [targetSliderPos].
     * True when the initial seek was issued (the media opened in time); false
     * when it gave up waiting.
     */
    suspend fun placeTheFilm(
        player: CalroliaVideoPlayerState,
        targetSliderPos: Float,
        mediaTimeoutMs: Long = MEDIA_TIMEOUT_MS,
        settleMs: Long = SETTLE_MS,
        pollMs: Long = POLL_MS,
    ): Boolean {
        var waited = 0L
        // The wait adds up poll delays rather than measuring wall time, so with the defaults it
        // gives up after 80 polls of 100 ms.
        while (waited < mediaTimeoutMs && !player.hasMedia) {
            delay(pollMs)
            waited += pollMs
        }
        // The loop also ends on timeout, so the media must be checked again before seeking.
        if (!player.hasMedia) return false
        delay(settleMs)
        player.seekTo(targetSliderPos)
        return true
    }

    /**
     * Phase 2 — wait for the film to land at [targetSliderPos] ([landed]).
     * Returns true as soon as it has landed; otherwise re-applies the seek every
     * [retryAfterMs] (when media is open) until [budgetMs] elapses, then reports
     * whether it landed in the end. Returns false at once when nothing was [placed].
     */
    suspend fun confirm(
        player: CalroliaVideoPlayerState,
        targetSliderPos: Float,
        placed: Boolean,
        budgetMs: Long = CONFIRM_BUDGET_MS,
        retryAfterMs: Long = RETRY_AFTER_MS,
        pollMs: Long = POLL_MS,
        tolerance: Float = TOLERANCE,
    ): Boolean {
        if (!placed) return false
        var elapsed = 0L
        var sinceSeek = 0L
        while (elapsed < budgetMs) {
            // Checked before the first delay, so a position that has already landed returns
            // without waiting. Overshoot counts: with target 40 and tolerance 1.5, anything from
            // 38.5 up passes.
            if (landed(player.sliderPos, targetSliderPos, tolerance)) return true
            delay(pollMs)
            elapsed += pollMs
            sinceSeek += pollMs
            // With the defaults the seek is re-applied at 2000, 4000 and 6000 ms, and the last one
            // is followed only by the final check.
            if (sinceSeek >= retryAfterMs) {
                sinceSeek = 0
                if (player.hasMedia) player.seekTo(targetSliderPos)
            }
        }
        // One more check after the budget, since the last re-apply can land just before it.
        return landed(player.sliderPos, targetSliderPos, tolerance)
    }

    /** True when [actualSliderPos] is at/ahead of [targetSliderPos] less [tolerance]. */
    fun landed(
        actualSliderPos: Float,
        targetSliderPos: Float,
        tolerance: Float = TOLERANCE,
    ): Boolean = actualSliderPos >= targetSliderPos - tolerance
}
