package com.calrolia.desktop

import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget

/** Reports stopped and notifies the caller, swallowing any report failure. */
internal suspend fun reportStopAndNotify(
    onStopReported: (() -> Unit)?,
    repo: PlaybackRepository,
    target: PlaybackTarget,
    posMs: Long,
) {
    runCatching { repo.reportStopped(target, posMs) }
    // The caller is notified even when the stop report failed.
    onStopReported?.invoke()
}
