/*
 * Plays titles that have a downloaded copy from that file and sends every other call to the server
 * repository; any PlaybackRepository member not overridden here goes to server by delegation.
 * resolve turns a local copy into a file URI target. The report methods check that target's URL
 * scheme with isLocal, passing local positions to the gateway for a later sync and server streams
 * to server.
 */
package com.calrolia.tv.offline

import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.SubtitleTrack

/**
 * Plays a downloaded title straight from its file, at home, away or with no connection, and keeps its
 * watch state through the [gateway]; every other title goes to [server].
 */
class OfflinePlaybackRepository(
    private val server: PlaybackRepository,
    private val downloads: DownloadManager,
    private val gateway: OfflineWatchGateway,
) : PlaybackRepository by server {

    override suspend fun resolve(itemId: String, startPositionMs: Long, capBps: Long?, burnInSubtitleIndex: Int?): PlaybackTarget {
        // With no local copy the server resolves everything, so capBps and burnInSubtitleIndex
        // only affect streams; a local file plays as stored.
        val copy = downloads.localCopy(itemId) ?: return server.resolve(itemId, startPositionMs, capBps, burnInSubtitleIndex)
        return PlaybackTarget(
            itemId = itemId,
            streamUrl = copy.file.toURI().toString(),
            startPositionMs = startPositionMs,
            runtimeMs = copy.item.runtimeMs,
            subtitles = copy.subtitles.map { (sub, file) -> SubtitleTrack(sub.serverIndex, sub.label, sub.isForced, "srt", file.toURI().toString()) },
        )
    }

    override suspend fun reportStart(target: PlaybackTarget, positionMs: Long) {
        // Start, progress and stop all become the same record call for local files, and isPaused
        // is not passed on.
        if (isLocal(target)) gateway.record(target.itemId, positionMs, target.runtimeMs) else server.reportStart(target, positionMs)
    }

    override suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, isPaused: Boolean) {
        if (isLocal(target)) gateway.record(target.itemId, positionMs, target.runtimeMs) else server.reportProgress(target, positionMs, isPaused)
    }

    override suspend fun reportStopped(target: PlaybackTarget, positionMs: Long) {
        if (isLocal(target)) gateway.record(target.itemId, positionMs, target.runtimeMs) else server.reportStopped(target, positionMs)
    }

    override suspend fun reportStopped(itemId: String, positionMs: Long) {
        // This overload has no target URL to test, so it looks up the local copy again and takes
        // the runtime from the download job.
        val copy = downloads.localCopy(itemId)
        if (copy != null) gateway.record(itemId, positionMs, copy.item.runtimeMs) else server.reportStopped(itemId, positionMs)
    }

    companion object {
        /** Whether [target] is a downloaded file rather than a server stream. */
        fun isLocal(target: PlaybackTarget): Boolean {
            val scheme = target.streamUrl.substringBefore("://", "").lowercase()
            return scheme.isEmpty() || scheme == "file"
        }
    }
}
