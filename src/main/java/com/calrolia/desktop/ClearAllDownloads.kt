/*
 * Wraps the downloads state's removeAll call as a no-argument function value.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

private class ClearAllDownloads(private val state: DesktopDownloadsState) : () -> Unit {
    override fun invoke() {
        state.removeAll()
    }
}
