package com.calrolia.tv.offline

import kotlinx.serialization.Serializable

/** The open download set: its jobs by item id, and the watch reports still owed to the server. */
data class OfflineState(
    val items: Map<String, OfflineDownload> = emptyMap(),
    val pendingReports: Map<String, PendingReport> = emptyMap(),
)

/** What was watched offline of one title, waiting to be told to the server. */
@Serializable
data class PendingReport(val itemId: String, val recorded: WatchRecord)

/** A watch position recorded offline: where playback stopped, whether that finished it, and when. */
@Serializable
data class WatchRecord(val positionMs: Long, val played: Boolean, val atMs: Long)
