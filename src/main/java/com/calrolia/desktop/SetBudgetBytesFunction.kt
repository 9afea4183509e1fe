/*
 * Adapts a DesktopDownloadsState into a function setting the download byte budget; null is
 * forwarded unchanged.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState

/// Forwards to `DesktopDownloadsState.setBudgetBytes`.
class SetBudgetBytesFunction(private val receiver: DesktopDownloadsState) :
    (Long?) -> Unit {
    override fun invoke(budgetBytes: Long?) = receiver.setBudgetBytes(budgetBytes)
}
