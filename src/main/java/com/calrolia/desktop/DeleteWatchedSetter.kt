/*
 * Adapts the downloads state into a Boolean callback that passes each value to setDeleteWatched.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

internal class DeleteWatchedSetter(private val receiver: DesktopDownloadsState) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = receiver.setDeleteWatched(enabled)
}
