package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

/** Action for the live state: mints a new pairing code. */
internal class LiveMintAction(
    private val controller: RemoteEnableController,
) {
    /**
     * Uses mintPairingCode(), the call PairingCodeAction makes in full remote mode.
     */
    suspend operator fun invoke() {
        controller.mintPairingCode()
    }
}
