package com.calrolia.tv.data

/**
 * Notices a playhead that stops moving while the player wants to play (loading counts as wanting to play). Sampled
 * on a monotonic millisecond clock; the buffering right after a seek is not a stall.
 */
class PlayheadStallDetector(
    private val stallAfterMs: Long = 3_000L,
    private val seekGraceMs: Long = 8_000L,
) {
    private var lastPositionMs = Long.MIN_VALUE
    private var movedAtMs = 0L
    private var seekAtMs: Long? = null

    /** Whether the playhead is stalled now; clears as soon as it moves again. */
    @Volatile
    var stalled: Boolean = false
        private set

    /** Takes one sample; true only at the onset of a stall. */
    @Synchronized
    fun sample(nowMs: Long, positionMs: Long, wantsToPlay: Boolean): Boolean {
        if (!wantsToPlay || positionMs != lastPositionMs) {
            lastPositionMs = positionMs
            movedAtMs = nowMs
            stalled = false
            return false
        }
        if (stalled || seekAtMs.let { it != null && nowMs - it < seekGraceMs } || nowMs - movedAtMs < stallAfterMs) return false
        stalled = true
        return true
    }

    @Synchronized
    fun onSeek(nowMs: Long) {
        seekAtMs = nowMs
        movedAtMs = nowMs
        stalled = false
    }
}
