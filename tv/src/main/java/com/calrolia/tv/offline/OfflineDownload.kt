package com.calrolia.tv.offline

import kotlinx.serialization.Serializable

/** One download job: a title kept, or being kept, on this computer. */
@Serializable
data class OfflineDownload(
    val itemId: String,
    val name: String,
    val state: DownloadState,
    val quality: DownloadQuality,
    val requestedAtMs: Long,
    /** The server's item type, e.g. "Movie" or "Episode". */
    val itemType: String? = null,
    val runtimeMs: Long = 0L,
    val seriesName: String? = null,
    val seriesId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    /** The media file inside the title's folder, once known. */
    val fileName: String? = null,
    val bytesDone: Long = 0L,
    /** The whole size, when the server says it. */
    val bytesTotal: Long? = null,
    /** Why the last run stopped short. */
    val error: String? = null,
    /** Watched offline; delete-watched clears it away. */
    val watched: Boolean = false,
    val subtitles: List<OfflineSubtitle> = emptyList(),
) {
    /** How far the copy has come, when its size is known. */
    val fraction: Float?
        get() = bytesTotal?.takeIf { it > 0 }?.let { (bytesDone.toDouble() / it).coerceIn(0.0, 1.0).toFloat() }
}

/** A subtitle kept beside a downloaded title, as SRT. */
@Serializable
data class OfflineSubtitle(val serverIndex: Int, val label: String, val isForced: Boolean, val fileName: String)
