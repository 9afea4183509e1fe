package com.calrolia.desktop

import androidx.compose.runtime.Composable
import com.calrolia.desktop.remote.RemoteJoinController

/**
 * "I already have a remote": pairs this PC with a household's server from a pairing code, through
 * [controller]. The code screen is [DesktopPairScreen]; [onPaired] runs once the pairing holds.
 */
@Composable
fun RemotePairingScreen(
    controller: RemoteJoinController,
    onPaired: () -> Unit,
    onCancel: () -> Unit,
) {
    DesktopPairScreen(controller = controller, onPaired = onPaired, onBack = onCancel)
}
