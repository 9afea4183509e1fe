package com.calrolia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.remote.MoveHomeServerOffer
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The LaunchedEffect is keyed on url, so recomposition does not reopen the browser; only a new url
 * does.
 */
@Composable
private fun FunnelEnableBody(url: String, scope: CoroutineScope, controller: RemoteEnableController) {
    // Open the approval page as soon as this body is shown.
    LaunchedEffect(url) { openInBrowser(url) }
    Text("One click on your Tailscale page", color = CalroliaColors.onInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(12)
    Note(
        "A new Tailscale account does not allow public addresses until you say so once. A browser opened to your own Tailscale page - approve it there, then come back and try again. Nothing else about your setup changes, and you only do this once.",
        CalroliaColors.onSurfaceVar,
    )
    Spacer(16)
    TextButton(onClick = { openInBrowser(url) }) { Text("Open the approval page") }
    Spacer(12)
    Primary("I have approved it - try again") { scope.launch { controller.enableFunnel() } }
}

@Composable
private fun ReadyBody(
    scope: CoroutineScope,
    controller: RemoteEnableController,
    moveOffer: MoveHomeServerOffer,
    jellyfinHost: String?,
    onMoveToNas: (() -> Unit)?,
) {
    // Kept with remember so it survives recomposition; only onCancel resets it.
    var confirmingMoveBack by remember { mutableStateOf(false) }
    if (confirmingMoveBack) {
        MoveBackConfirmBody(
            onConfirm = { scope.launch { controller.confirmMoveBack() } },
            onCancel = { confirmingMoveBack = false },
        )
        // While confirming, the confirmation replaces the whole body, including the move row.
        return
    }
    Note(
        "This publishes your server at a public web address on the internet. The connection is encrypted, but the address isn't a secret - the passwords on your server's accounts are what keep other people out.",
        CalroliaColors.onSurfaceVar,
    )
    Spacer(20)
    Primary("Enable watch-from-anywhere") {
        // An eligible move offer sends the click to the move-back confirmation, so confirmMoveBack
        // runs instead of enableFunnel.
        if (moveOffer.eligible) confirmingMoveBack = true
        else scope.launch { controller.enableFunnel() }
    }
    Spacer(10)
    // This path never checks moveOffer.eligible, so it enables without the move-back confirmation.
    TextButton(onClick = { scope.launch { controller.enableFunnelAndTestPlayback() } }) { Text("Enable it, then test playback") }
    MoveHomeServerRow(moveOffer, jellyfinHost, onMoveToNas)
}
