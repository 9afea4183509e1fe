package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.remote.MoveHomeServerOffer
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.launch

const val PAIR_ONLY_SUBHEAD = "Pair a device so it can watch your library away from home."

private const val TAILSCALE_DOWNLOAD_URL = "https://tailscale.com/download"

@Composable
fun RemoteEnableScreen(
    controller: RemoteEnableController,
    onClose: () -> Unit,
    moveOffer: MoveHomeServerOffer? = MoveHomeServerOffer.Hidden,
    jellyfinHost: String? = null,
    onMoveToNas: (() -> Unit)? = null,
    keepRunning: KeepRunningOffer? = null,
    pairingOnly: Boolean = false,
) {
    // This one scope is passed to every body so button clicks can launch the controller's calls.
    val scope = rememberCoroutineScopeCompat()
    val state by controller.state.collectAsState()

    // Keyed on pairingOnly, so the flow starts once on entry and restarts if the mode changes.
    // Pairing-only mode skips the full remote-access enable flow.
    LaunchedEffect(pairingOnly) {
        if (pairingOnly) controller.startPairingOnly() else controller.start()
    }

    // The outer Box lets the Close button sit at the top-right corner over the card, so it stays
    // reachable whatever state the card shows.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize().background(CalroliaColors.ink),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(460.dp)
                .background(CalroliaColors.surface, RoundedCornerShape(18.dp))
                .border(1.dp, CalroliaColors.outline, RoundedCornerShape(18.dp))
                .padding(36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Watch from anywhere",
                color = CalroliaColors.onInk,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(6)
            // The subhead follows the same pairingOnly switch as the flow started above, so the
            // text matches the steps shown.
            Note(
                if (pairingOnly) PAIR_ONLY_SUBHEAD
                else "Turn on secure remote access to this server. It stays free at home; " +
                    "away-from-home is the one-time unlock.",
                CalroliaColors.onSurfaceVar,
            )
            Spacer(28)

            // Binding the state to a local lets each branch smart-cast it. A delegated property
            // like state cannot be smart-cast directly.
            when (val s = state) {
                is RemoteEnableState.SignIn -> SignInBody(s, scope, controller)
                // In pairing-only mode, Ready offers to pair again by rerunning startPairingOnly.
                // The move-offer and Jellyfin arguments are then ignored.
                RemoteEnableState.Ready ->
                    if (pairingOnly) {
                        PairOnlyReadyBody(
                            onPair = { scope.launch { controller.startPairingOnly() } },
                            onClose = onClose,
                        )
                    } else {
                        ReadyBody(scope, controller, moveOffer, jellyfinHost, onMoveToNas)
                    }
                is RemoteEnableState.Working -> Busy(s.message)
                is RemoteEnableState.WaitingForTailscaleLogin -> TailscaleLoginBody(s.loginUrl)
                is RemoteEnableState.WaitingForFunnelEnable -> FunnelEnableBody(s.enableUrl, scope, controller)
                is RemoteEnableState.Paywall -> PaywallBody(s, scope, controller)
                is RemoteEnableState.TailscaleMissing -> TailscaleMissingBody(s, scope, controller)
                is RemoteEnableState.Live -> LiveBody(s, scope, controller, onClose, keepRunning)
                is RemoteEnableState.PairingCode -> PairingCodeBody(s.code, scope, controller, onClose, pairingOnly)
                is RemoteEnableState.Failed -> FailedBody(s.message, scope, controller, onClose, pairingOnly)
            }
        }

        // Close button, available from any state.
        TextButton(
            onClick = onClose,
            modifier = Modifier.align(androidx.compose.ui.Alignment.TopEnd).padding(16.dp),
        ) {
            Text("Close", color = CalroliaColors.onSurfaceVar)
        }
    }
}
