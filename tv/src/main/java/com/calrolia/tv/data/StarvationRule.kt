package com.calrolia.tv.data

/**
 * Decides when a starving capped stream (away from home) steps down to a lower cap. It steps at most once until
 * re-armed, never below [floorBps], and not on the buffering right after a seek.
 */
class StarvationRule(
    private val capBps: Long?,
    private val origin: AwayOrigin,
    private val floorBps: Long = 1_000_000L,
    private val stepFactor: Double = 0.6,
    private val seekGraceMs: Long = 8_000L,
    private val maxRearms: Int = 3,
) {
    /** A step down from [fromCapBps] to [toCapBps] ([capBps] names the same new cap). */
    data class StepDown(
        val fromCapBps: Long,
        val toCapBps: Long,
        /** How long the stream played at [fromCapBps] (since the rule was made or re-armed) before it starved. */
        val reportedSeconds: Long,
        val origin: AwayOrigin,
        val reason: String,
    ) {
        val capBps: Long get() = toCapBps
    }

    private var armed = true
    private var rearms = 0
    private var seekAtMs: Long? = null
    /** On the callers' monotonic clock (`System.nanoTime()` in ms). */
    private var armedAtMs = System.nanoTime() / 1_000_000L

    /** A stall began at [nowMs]: the step to take, or null when the rule declines. */
    @Synchronized
    fun onStall(nowMs: Long): StepDown? {
        val from = capBps ?: return null
        if (!armed || seekAtMs.let { it != null && nowMs - it < seekGraceMs }) return null
        val to = maxOf(floorBps, (from * stepFactor).toLong() / STEP_ROUND * STEP_ROUND)
        if (to >= from) return null
        armed = false
        return StepDown(from, to, (nowMs - armedAtMs).coerceAtLeast(0L) / 1000, origin, "playback starved at ${from / 1000} kbps")
    }

    @Synchronized
    fun onSeek(nowMs: Long) {
        seekAtMs = nowMs
    }

    /** Re-arms after a swap that failed; refused at the floor or after [maxRearms] tries. */
    @Synchronized
    fun rearm(nowMs: Long): Boolean {
        if (armed) return true
        val from = capBps ?: return false
        if (rearms >= maxRearms || from <= floorBps) return false
        rearms++
        armed = true
        armedAtMs = nowMs
        return true
    }

    private companion object {
        const val STEP_ROUND = 100_000L
    }
}
