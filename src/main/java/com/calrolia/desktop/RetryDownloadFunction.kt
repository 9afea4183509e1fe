/*
 * Adapts a DesktopDownloadsState into a function that takes a whole OfflineDownload, not an id,
 * and retries it.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState
import com.calrolia.tv.offline.OfflineDownload

/// Forwards to `DesktopDownloadsState.retry`.
class RetryDownloadFunction(private val receiver: DesktopDownloadsState) :
    (OfflineDownload) -> Unit {
    override fun invoke(download: OfflineDownload) = receiver.retry(download)
}
