/*
 * Wraps the downloads state's setDefaultQuality as a one-argument function value taking the chosen
 * download quality.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState
import com.calrolia.tv.offline.DownloadQuality

private class SetDefaultQualityAction(private val state: DesktopDownloadsState) : (DownloadQuality) -> Unit {
    override fun invoke(q: DownloadQuality) {
        state.setDefaultQuality(q)
    }
}
