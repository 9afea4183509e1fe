/*
 * Adapts the downloads state into an Int? callback that passes each count, null included, to
 * setKeepLastEpisodes.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

internal class KeepLastEpisodesSetter(private val receiver: DesktopDownloadsState) : (Int?) -> Unit {
  override fun invoke(count: Int?) = receiver.setKeepLastEpisodes(count)
}
