/*
 * Sends a stop report at the given position, then runs the optional callback even when that report
 * fails.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget

internal suspend fun ReportStoppedEffect(
    onStopReported: (() -> Unit)?,
    repo: PlaybackRepository,
    target: PlaybackTarget,
    posMs: Long,
) {
    runCatching { repo.reportStopped(target, posMs) }
    onStopReported?.invoke()
}
