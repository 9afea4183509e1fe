/*
 * Adapts the downloads state into a no-argument callback that calls removeAll.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

internal class RemoveAllDownloads(private val receiver: DesktopDownloadsState) : () -> Unit {
  override fun invoke() = receiver.removeAll()
}
