/*
 * Adapts a DesktopDownloadsState into a one-argument function that pauses the download with the
 * given id.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

/// Forwards to `DesktopDownloadsState.pause`.
class PauseDownloadFunction(private val receiver: DesktopDownloadsState) : (String) -> Unit {
    override fun invoke(id: String) = receiver.pause(id)
}
