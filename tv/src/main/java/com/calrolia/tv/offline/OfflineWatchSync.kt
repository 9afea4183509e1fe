package com.calrolia.tv.offline

import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.answering
import com.calrolia.tv.source.jellyfin.wire
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.PlaybackStopInfo
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Tells the server what was watched offline, as soon as it can be reached: a finished title is marked
 * played, anything else leaves its resume position. What the server heard more recently than the offline
 * record wins. Only the open set's member's own session carries its reports.
 */
class OfflineWatchSync(
    private val downloads: DownloadManager,
    private val clients: JellyfinClientProvider,
    scope: CoroutineScope,
    private val retryMs: Long = 30_000,
) {
    init {
        scope.launch {
            downloads.state.map { it.pendingReports }.distinctUntilChanged().conflate().collect { pending ->
                while (pending.isNotEmpty() && !sync(pending.values.toList())) delay(retryMs)
            }
        }
    }

    /** Sends [reports]; false when the server could not be reached, so they wait for the next try. */
    internal suspend fun sync(reports: List<PendingReport>): Boolean = answering({ false }) {
        val open = downloads.openSet() ?: return true
        val s = clients.session()
        if (s.userId.wire() != open.userId) return true
        for (report in reports) {
            val id = report.itemId.toUUID()
            val heard = s.api.userLibraryApi.getItem(itemId = id, userId = s.userId).content.userData?.lastPlayedDate
            val heardAtMs = heard?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
            if (heardAtMs == null || heardAtMs < report.recorded.atMs) {
                if (report.recorded.played) {
                    val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(report.recorded.atMs), ZoneId.systemDefault())
                    s.api.playStateApi.markPlayedItem(itemId = id, userId = s.userId, datePlayed = at)
                } else {
                    s.api.playStateApi.reportPlaybackStopped(
                        PlaybackStopInfo(itemId = id, positionTicks = report.recorded.positionMs * TICKS_PER_MS, failed = false),
                    )
                }
            }
            downloads.settled(report)
        }
        true
    }

    private companion object {
        const val TICKS_PER_MS = 10_000L
    }
}
