package com.calrolia.desktop

import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import kotlinx.coroutines.CoroutineScope

// Reports the stop position, then runs the optional `onStopReported` callback.
//
// `runCatching` wraps the suspend call so a transport failure becomes a no-op. The
// `onStopReported` invocation stays outside it so a stop-report failure does not skip it.
suspend fun CoroutineScope.reportPlaybackStopped(
    repo: PlaybackRepository,
    target: PlaybackTarget,
    posMs: Long,
    onStopReported: (() -> Unit)?,
) {
    // runCatching catches every Throwable, including cancellation, so the callback below still
    // runs.
    runCatching { repo.reportStopped(target, posMs) }
    onStopReported?.invoke()
}
