/*
 * Wraps the downloads state's dismissMessage call as a no-argument function value.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

class DismissDownloadsMessage(private val state: DesktopDownloadsState) : () -> Unit {
    override fun invoke() {
        state.dismissMessage()
    }
}
