package com.calrolia.desktop

import com.calrolia.tv.offline.DownloadCoordinator

/**
 * Runs the download coordinator's settle-up.
 */
internal class SettleUpAction(private val coordinator: DownloadCoordinator) {
    /**
     * Runs synchronously on the caller's thread and returns whatever settleUp returns.
     */
    operator fun invoke() = coordinator.settleUp()
}
