/*
 * Wraps downloads.pause as a plain (String) -> Unit callback taking a download id.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

class PauseDownload(
    private val downloads: DesktopDownloadsState,
) : (String) -> Unit {
    override operator fun invoke(id: String) = downloads.pause(id)
}
