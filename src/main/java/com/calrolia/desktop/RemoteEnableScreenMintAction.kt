package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

/** Action for the remote enable screen: mints a pairing code only. */
internal class RemoteEnableScreenMintAction(
    private val controller: RemoteEnableController,
) {
    /**
     * Always the pairing-only mint; no pairingOnly flag picks another branch.
     */
    suspend operator fun invoke() {
        controller.mintPairingCodeOnly()
    }
}
