/*
 * Wraps downloads.remove as a (String) -> Unit callback; each call forwards one download id.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

class RemoveDownload(
    private val downloads: DesktopDownloadsState,
) : (String) -> Unit {
    override operator fun invoke(id: String) = downloads.remove(id)
}
