package com.calrolia.tv.data

/**
 * The next-up rules. The chip is offered [OFFER_LEAD_MS] before the credits (or the end); a press arms it. Armed, the
 * next episode starts as soon as the credits begin, or at the end when the title has no credits segment. Left
 * undecided, the end card counts down and plays it when auto-play is on. Cancelled, the title ends and the player leaves.
 */
object NextUpChain {
    /** How long before the credits (or the end) the chip appears. */
    private const val OFFER_LEAD_MS = 30_000L

    /** A credits segment counts when it runs to within this of the end. */
    private const val CREDITS_TAIL_MS = 10_000L

    /** The episode to play right away: an armed chip once the credits are running; else null. */
    fun chainNow(surface: NextUpSurface): NextEpisode? = (surface as? NextUpSurface.Armed)?.takeIf { it.due }?.next

    /** The offer arms, the armed chip cancels, the end card plays at once; a chip already chaining ignores the press. */
    fun press(surface: NextUpSurface): NextUpPress = when (surface) {
        is NextUpSurface.Offer -> NextUpPress.Arm
        is NextUpSurface.Armed -> if (surface.due) NextUpPress.Ignore else NextUpPress.Cancel
        is NextUpSurface.Countdown -> NextUpPress.PlayNow(surface.next)
    }

    /**
     * What the natural end of a title of [runtimeMs] (or [durationMs] when known) does, given [decision]. The
     * [skipSegments] do not change it: an armed chip with credits has chained before the end.
     */
    fun onNaturalEnd(
        runtimeMs: Long,
        nextUp: NextUpInfo?,
        skipSegments: List<SkipSegment>,
        durationMs: Long,
        decision: NextUpDecision,
    ): NextUpEnding {
        val next = nextUp?.next ?: return NextUpEnding.Leave
        // A stream of unknown length (live) never carries on by itself.
        if (endOf(runtimeMs, durationMs) <= 0L) return NextUpEnding.Leave
        return when (decision) {
            NextUpDecision.CANCELLED -> NextUpEnding.Leave
            // Armed with credits would already have chained; without them it chains here, with no card.
            NextUpDecision.ARMED -> NextUpEnding.Chain(next)
            NextUpDecision.UNDECIDED -> if (nextUp.autoPlay) NextUpEnding.ChainAfterCard(next) else NextUpEnding.Leave
        }
    }

    /** The end card with [secondsLeft] to go, or null when nothing follows. */
    fun endCard(nextUp: NextUpInfo, secondsLeft: Int): NextUpSurface? = nextUp.next?.let {
        NextUpSurface.Countdown("Next episode in $secondsLeft", it.label, "Esc to cancel", it)
    }

    /** The chip at [positionMs], or null outside the offer window or once the viewer cancelled. */
    fun surfaceAt(
        positionMs: Long,
        runtimeMs: Long,
        nextUp: NextUpInfo,
        skipSegments: List<SkipSegment>,
        durationMs: Long,
        decision: NextUpDecision?,
    ): NextUpSurface? {
        val next = nextUp.next ?: return null
        val end = endOf(runtimeMs, durationMs)
        if (end <= 0L || positionMs >= end) return null
        val credits = creditsStartMs(skipSegments, end)
        if (positionMs < (credits ?: end) - OFFER_LEAD_MS) return null
        return when (decision ?: NextUpDecision.UNDECIDED) {
            NextUpDecision.UNDECIDED -> NextUpSurface.Offer("Play next episode", next.label, next)
            NextUpDecision.ARMED -> {
                val due = credits != null && positionMs >= credits
                NextUpSurface.Armed(if (due) "Starting the next episode" else "Next episode plays after this one", next, due)
            }
            NextUpDecision.CANCELLED -> null
        }
    }

    /** Where [next] starts: this device's memo, else the server's resume point. */
    fun startPositionMsFor(next: NextEpisode): Long = PlaybackMemos.resolveResume(next.itemId, next.resumeMs)

    private fun endOf(runtimeMs: Long, durationMs: Long): Long = if (durationMs > 0L) durationMs else runtimeMs

    /** The start of a credits segment that runs to the end, or null. */
    private fun creditsStartMs(segments: List<SkipSegment>, endMs: Long): Long? = segments
        .filter { it.kind == SkipSegment.Kind.CREDITS && it.endMs >= endMs - CREDITS_TAIL_MS && it.startMs < endMs }
        .minOfOrNull { it.startMs }
}
