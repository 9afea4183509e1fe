package com.calrolia.tv.offline

/**
 * Where offline playback leaves its watch state: each position is kept in the open set until the server
 * has it, stamped by this gateway's [clock].
 */
class OfflineWatchGateway(private val downloads: DownloadManager, private val clock: () -> Long = System::currentTimeMillis) {

    /** The time watch records are stamped with. */
    fun nowMs(): Long = clock()

    /** Records [positionMs] of a title of [runtimeMs]; past nine tenths it counts as watched, as the server counts it. */
    internal suspend fun record(itemId: String, positionMs: Long, runtimeMs: Long) {
        val played = runtimeMs > 0 && positionMs >= runtimeMs * 9 / 10
        downloads.record(PendingReport(itemId, WatchRecord(if (played) 0L else positionMs.coerceAtLeast(0), played, nowMs())))
    }
}
