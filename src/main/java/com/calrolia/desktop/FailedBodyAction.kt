package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

/**
 * Action for the failed state. Pairing-only mode mints a new pairing code;
 * full remote mode re-runs the whole enable.
 */
internal class FailedBodyAction(
    private val pairingOnly: Boolean,
    private val controller: RemoteEnableController,
) {
    /**
     * The flag is fixed at construction, so each instance always takes the same branch.
     */
    suspend operator fun invoke() {
        if (pairingOnly) controller.mintPairingCodeOnly() else controller.enable()
    }
}
