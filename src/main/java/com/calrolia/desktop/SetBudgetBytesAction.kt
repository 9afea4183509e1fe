/*
 * Forwards a byte budget to the downloads state, passing null through unchanged.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

private class SetBudgetBytesAction(private val state: DesktopDownloadsState) : (Long?) -> Unit {
    override fun invoke(v: Long?) {
        state.setBudgetBytes(v)
    }
}
