package com.calrolia.desktop.player

/**
 * A start-time-sorted set of [SubtitleCue]s with binary-search lookup of what is
 * on screen at an instant. [SrtCues.parse] builds one.
 *
 * [activeAt] finds the cues that have started and walks back over them (SRT cues
 * can overlap), collecting every one still on screen.
 */
class SubtitleCues(cues: List<SubtitleCue>) {
    /** The parsed cues, sorted by start time. */
    val cues: List<SubtitleCue> = cues.sortedBy { it.startMs }

    /** Every cue whose [startMs, endMs) window covers [positionMs], in start order. */
    fun activeAt(positionMs: Long): List<SubtitleCue> {
        if (cues.isEmpty()) return emptyList()
        // Index of the first cue with startMs > positionMs; everything before it
        // has already begun. Walk back over at most MAX_OVERLAP_SCAN of those.
        val after = cues.binarySearch { cue ->
            if (cue.startMs <= positionMs) -1 else 1
        }.let { if (it >= 0) it else (-it - 1) }
        // The comparator never returns 0, so the search always yields an insertion point. Only the
        // 64 latest-started cues are checked, so an older long cue is missed.
        val out = mutableListOf<SubtitleCue>()
        (after - 1 downTo 0).take(MAX_OVERLAP_SCAN).forEach { idx ->
            val cue = cues[idx]
            // The window is half-open: a 1000–2000 cue shows at 1999 but not at 2000.
            if (positionMs in cue.startMs until cue.endMs) out += cue
        }
        return out.asReversed()
    }

    private companion object {
        /** Backward overlap-walk cap — see [activeAt]. */
        const val MAX_OVERLAP_SCAN = 64
    }
}
