/*
 * Forwards the delete-watched toggle to the downloads state as a function value.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

private class SetDeleteWatchedAction(private val state: DesktopDownloadsState) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        state.setDeleteWatched(v)
    }
}
