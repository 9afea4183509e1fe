package com.calrolia.tv.offline

import com.calrolia.tv.model.MediaDetail

/** A request to keep a title on this computer; a null [quality] takes the default from the settings. */
data class DownloadRequest(
    val itemId: String,
    val name: String,
    val itemType: String?,
    val runtimeMs: Long,
    val seriesName: String?,
    val quality: DownloadQuality?,
)

/** The request for the detail page's title, kept under [itemId]. */
fun MediaDetail.asDownloadRequest(itemId: String, quality: DownloadQuality?): DownloadRequest =
    DownloadRequest(itemId, name, itemType, runtimeMs, seriesName = null, quality = quality)

/** The same download asked for again, at the quality it was asked for. */
fun OfflineDownload.asDownloadRequest(): DownloadRequest =
    DownloadRequest(itemId, name, itemType, runtimeMs, seriesName, quality)
