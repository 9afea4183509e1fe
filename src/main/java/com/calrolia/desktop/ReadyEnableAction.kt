package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

/** Action for the ready state: runs the enable flow. */
internal class ReadyEnableAction(
    private val controller: RemoteEnableController,
) {
    /**
     * Same controller call as FunnelEnableAction, but kept as the ready-state action.
     */
    suspend operator fun invoke() {
        controller.enable()
    }
}
