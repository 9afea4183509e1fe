/*
 * Forwards the kept-episodes count to the downloads state, passing null through unchanged.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

private class SetKeepLastEpisodesAction(private val state: DesktopDownloadsState) : (Int?) -> Unit {
    override fun invoke(v: Int?) {
        state.setKeepLastEpisodes(v)
    }
}
