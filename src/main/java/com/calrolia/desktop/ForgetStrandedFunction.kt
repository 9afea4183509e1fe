/*
 * Adapts a DesktopDownloadsState into a no-argument function value whose call forgets stranded
 * downloads.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

/// Forwards to `DesktopDownloadsState.forgetStranded`.
class ForgetStrandedFunction(private val receiver: DesktopDownloadsState) :
    () -> Unit {
    override fun invoke() = receiver.forgetStranded()
}
