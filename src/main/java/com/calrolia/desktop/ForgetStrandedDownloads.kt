/*
 * Adapts the downloads state's forgetStranded call into a no-argument function value that callers
 * can invoke.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

// Forget stranded download entries.
class ForgetStrandedDownloads(private val state: DesktopDownloadsState) : () -> Unit {
    override fun invoke() {
        state.forgetStranded()
    }
}
