package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

/**
 * Action for the pairing-code state. Pairing-only mode mints a code through
 * mintPairingCodeOnly(); full remote mode mints through mintPairingCode().
 */
internal class PairingCodeAction(
    private val pairingOnly: Boolean,
    private val controller: RemoteEnableController,
) {
    suspend operator fun invoke() {
        // Same call as FailedBodyAction's pairing-only branch; the other branch mints rather than
        // re-running enable.
        if (pairingOnly) {
            controller.mintPairingCodeOnly()
        } else {
            controller.mintPairingCode()
        }
    }
}
