package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

/** Action for the funnel enable state: runs the enable flow. */
internal class FunnelEnableAction(
    private val controller: RemoteEnableController,
) {
    /**
     * Callable as action() from a coroutine; suspends until enable() returns.
     */
    suspend operator fun invoke() {
        controller.enable()
    }
}
