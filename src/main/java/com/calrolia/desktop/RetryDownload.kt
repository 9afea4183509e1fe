/*
 * Wraps downloads.retry as an (OfflineDownload) -> Unit callback that takes the whole download
 * record, not an id.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState
import com.calrolia.tv.offline.OfflineDownload

class RetryDownload(
    private val downloads: DesktopDownloadsState,
) : (OfflineDownload) -> Unit {
    override operator fun invoke(download: OfflineDownload) = downloads.retry(download)
}
