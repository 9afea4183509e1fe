package com.calrolia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.launch

/**
 * Body for the Live state: shows the public address, the result of the check on this PC, and the
 * pairing and re-check actions.
 */
@Composable
private fun LiveBody(s: RemoteEnableState.Live, scope: kotlinx.coroutines.CoroutineScope, controller: RemoteEnableController, onClose: () -> Unit, keepRunning: KeepRunningOffer? = null) {
    Text("You're live.", color = CalroliaColors.onInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(10)
    Note("This server can now be watched from anywhere. Pair a device below (a phone, a laptop, or a TV), or sign in on another device with the same account.", CalroliaColors.onSurfaceVar)
    // Only shown when this PC relays the link for a server on another device.
    if (s.viaBridge) { Spacer(10); Note("Your server runs on another device on your home network, so this PC is carrying the secure link to it. That means watching from away works while this PC is on. It's the bridge, not the destination - Calrolia is building a small companion that runs beside it on that device instead, and when it arrives this PC won't need to stay on.", CalroliaColors.silverDim) }
    Spacer(16)
    Text(text = s.publicUrl, color = CalroliaColors.crimsonBright, fontSize = 13.sp, textAlign = TextAlign.Center)
    Spacer(12)
    // Only Missing uses the bright crimson warning colour; Unknown stays muted because the check
    // itself did not finish.
    when (s.localCheck) {
        com.calrolia.desktop.remote.RecordedFunnelCheck.Present -> Note("Checked on this PC: the secure link is up.", CalroliaColors.silverDim)
        com.calrolia.desktop.remote.RecordedFunnelCheck.Missing -> Note("This address is on file, but nothing on this PC is serving it right now. Calrolia tried to bring it back - choose Check again in a moment.", CalroliaColors.crimsonBright)
        com.calrolia.desktop.remote.RecordedFunnelCheck.Unknown -> Note("Couldn't check the link on this PC just now.", CalroliaColors.silverDim)
    }
    // The row appears only when the caller passes an offer; the default null hides it.
    keepRunning?.let { KeepRunningRow(it) }
    Spacer(20)
    Primary("Pair a device") {
        // Both calls run in order inside one coroutine, so the pairing code is requested only
        // after onPairDevice returns.
        scope.launch {
            controller.onPairDevice()
            controller.onCreatePairingCode()
        }
    }
    Spacer(8)
    // Runs the controller's check again in the background; the button does not wait for it.
    TextButton(onClick = { scope.launch { controller.onCheck() } }) { Text("Check again") }
    Spacer(4)
    TextButton(onClick = onClose) { Text("Close", color = CalroliaColors.onSurfaceVar, fontSize = 12.sp) }
}

/**
 * Shown when the server's away-from-home link is already running, so there
 * is nothing to turn on here and the only thing left is creating a pairing
 * code.
 */
@Composable
fun PairOnlyReadyBody(onCreateCode: () -> Unit, onClose: () -> Unit) {
    Note("Your server's away-from-home link is already running beside it, so there is nothing to turn on here. Create a code and enter it on the phone under \"Pair with a code.\"", CalroliaColors.onSurfaceVar)
    Spacer(20)
    Primary("Create a pairing code", onClick = onCreateCode)
    Spacer(8)
    TextButton(onClick = onClose) { Text("Close", color = CalroliaColors.onSurfaceVar, fontSize = 12.sp) }
}

@Composable
private fun PairingCodeBody(code: String, scope: kotlinx.coroutines.CoroutineScope, controller: RemoteEnableController, onClose: () -> Unit, pairingOnly: Boolean = false) {
    Text("Pair your device", color = CalroliaColors.onInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(10)
    Note("On the other device, open Calrolia, choose \"Pair with a code,\" and enter:", CalroliaColors.onSurfaceVar)
    Spacer(18)
    Text(text = code, color = CalroliaColors.crimson, fontSize = 36.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(14)
    Note("This code works once and expires in a few minutes.", CalroliaColors.silverDim)
    Spacer(24)
    // Done just dismisses through the caller's onClose and never touches the controller.
    Primary("Done", onClick = onClose)
    Spacer(8)
    // Back goes through the controller, unlike Done. In pairing-only mode it resets that flow;
    // otherwise it calls onClose on the controller.
    TextButton(onClick = { scope.launch { if (pairingOnly) controller.onPairOnlyReset() else controller.onClose() } }) { Text("Back", color = CalroliaColors.onSurfaceVar, fontSize = 12.sp) }
}
