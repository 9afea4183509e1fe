package com.calrolia.tv.offline

/** The order downloads are listed in. */
object DownloadOrder {
    /** Running first, then waiting in request order, paused, failed, and finished titles by series, episode and name. */
    val DISPLAY_ORDER: Comparator<OfflineDownload> = compareBy<OfflineDownload> { it.state.ordinal }
        .thenBy { if (it.state == DownloadState.QUEUED) it.requestedAtMs else 0L }
        .thenBy(nullsLast()) { it.seriesName?.lowercase() }
        .thenBy(nullsLast()) { it.season }
        .thenBy(nullsLast()) { it.episode }
        .thenBy { it.name.lowercase() }
}
