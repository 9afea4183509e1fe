package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

/** Action for the live state: checks the live status again. */
internal class LiveRecheckAction(
    private val controller: RemoteEnableController,
) {
    /**
     * Only re-checks live status; it neither re-runs enable nor mints.
     */
    suspend operator fun invoke() {
        controller.recheckLive()
    }
}
