package com.calrolia.tv.data

import com.calrolia.tv.player.PlaybackPrefs

/** A stretch of a title that may be skipped, from the server's media segments. */
data class SkipSegment(val kind: Kind, val startMs: Long, val endMs: Long) {
    enum class Kind(val label: String) {
        INTRO("Skip intro"),
        RECAP("Skip recap"),
        PREVIEW("Skip preview"),
        COMMERCIAL("Skip ad"),
        CREDITS("Skip credits"),
    }
}

/** A skip button for [segment]: pressing it jumps to [resumeMs]. */
data class SkipPrompt(val segment: SkipSegment, val label: String, val resumeMs: Long)

/** Which skip button shows at a position. */
object SkipSegments {
    /** Segments shorter than this get no button. */
    private const val MIN_LENGTH_MS = 3_000L

    /** The button is withdrawn this close to the segment's end. */
    private const val END_MARGIN_MS = 1_000L

    /**
     * The prompt for the segment playing at [positionMs], unless skip prompts are off or the viewer dismissed
     * (or already took) this segment's prompt.
     */
    fun promptAt(positionMs: Long, segments: List<SkipSegment>, runtimeMs: Long, dismissed: SkipPrompt?): SkipPrompt? {
        if (!PlaybackPrefs.skipPromptsEnabled) return null
        val segment = segments.firstOrNull {
            it.endMs - it.startMs >= MIN_LENGTH_MS && positionMs >= it.startMs && positionMs < it.endMs - END_MARGIN_MS
        } ?: return null
        if (dismissed?.segment == segment) return null
        val resumeMs = if (runtimeMs > 0L) minOf(segment.endMs, runtimeMs) else segment.endMs
        return SkipPrompt(segment, segment.kind.label, resumeMs)
    }
}
