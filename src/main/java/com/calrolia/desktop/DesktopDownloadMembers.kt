package com.calrolia.desktop

import com.calrolia.tv.offline.DownloadSource
import com.calrolia.tv.offline.OfflineWatchGateway

/** Dependencies for the downloads tab's member actions. */
internal class DesktopDownloadMembers(
    val source: DownloadSource,
    val watchGateway: OfflineWatchGateway,
)
