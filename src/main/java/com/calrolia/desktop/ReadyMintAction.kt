package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

/** Action for the ready state: mints a new pairing code. */
internal class ReadyMintAction(
    private val controller: RemoteEnableController,
) {
    /**
     * Full-mode mint, unlike RemoteEnableScreenMintAction, which always calls
     * mintPairingCodeOnly().
     */
    suspend operator fun invoke() {
        controller.mintPairingCode()
    }
}
