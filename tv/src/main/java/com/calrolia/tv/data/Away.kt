package com.calrolia.tv.data

/** Where a stream reaches the home server from: at home, away on its own address, or away through the paired funnel. */
enum class AwayOrigin { HOME, DIRECT, FUNNEL }

/** Whether a title that started lowered away from home still plays lowered. */
object AwayStart {
    /**
     * True while the first stream of the title was lowered ([startedLowered], at [startCapBps]) and the stream now
     * playing is lowered too ([loweredAtStart]) at a cap no higher than the starting one.
     */
    fun stillLowered(startedLowered: Boolean, startCapBps: Long?, capBps: Long?, loweredAtStart: Boolean): Boolean =
        startedLowered && loweredAtStart && capBps != null && (startCapBps == null || capBps <= startCapBps)
}

/** The bitrate a stream carries, to judge whether an Away step-down really went lower. */
object AwayStep {
    /** A transcode carries at most its cap; a direct stream carries the source's rate. Null when unknown. */
    fun carriedBps(isTranscode: Boolean, capBps: Long?, sourceBitrateBps: Long?): Long? = when {
        isTranscode && capBps != null -> sourceBitrateBps?.let { minOf(it, capBps) } ?: capBps
        else -> sourceBitrateBps
    }

    /** True only when both rates are known and the stream now carries less than it did at the step. */
    fun reallyLower(stepFromBps: Long?, carriedBps: Long?): Boolean =
        stepFromBps != null && carriedBps != null && carriedBps < stepFromBps
}
