/*
 * Adapts a DesktopDownloadsState into a one-argument function value that forwards the chosen
 * DownloadQuality as the new default.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState
import com.calrolia.tv.offline.DownloadQuality

/// Forwards to `DesktopDownloadsState.setDefaultQuality`.
class SetDefaultQualityFunction(private val receiver: DesktopDownloadsState) :
    (DownloadQuality) -> Unit {
    override fun invoke(quality: DownloadQuality) = receiver.setDefaultQuality(quality)
}
