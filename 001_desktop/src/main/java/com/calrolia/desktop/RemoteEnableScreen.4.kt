package com.calrolia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.remote.MoveHomeServerCopy
import com.calrolia.desktop.remote.MoveHomeServerOffer
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The offer to lift remote-enable off this PC and run it on your NAS instead. The body text
 * comes from [MoveHomeServerCopy] and is given the reported NAS host, if any.
 *
 * [offer] decides whether this renders at all.
 */
@Composable
fun MoveHomeServerRow(
    offer: MoveHomeServerOffer,
    jellyfinHost: String?,
    onMoveToNas: (() -> Unit)?,
) {
    when (offer) {
        // Hidden draws nothing, not even the spacer.
        MoveHomeServerOffer.Hidden -> Unit

        // AlreadyMoved only explains what happened and offers no action.
        MoveHomeServerOffer.AlreadyMoved -> {
            Spacer(16)
            Note(
                "Your NAS shares your library outside your home now, so this PC no longer does - " +
                    "it is a player again. Nothing was turned off for your household: the NAS carries it.",
                CalroliaColors.silverDim,
            )
        }

        MoveHomeServerOffer.Offered -> {
            // Without a handler there is nothing to offer, so the row stays empty.
            val onMoveToNas = onMoveToNas ?: return
            Spacer(16)
            Note(
                MoveHomeServerCopy.body(jellyfinHost),
                CalroliaColors.silverDim,
            )
            Spacer(6)
            TextButton(onClick = onMoveToNas) {
                Text(MoveHomeServerCopy.ACTION, color = CalroliaColors.fern, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Asked before moving the away link back to this PC.
 */
@Composable
fun MoveBackConfirmBody(onConfirm: () -> Unit, onCancel: () -> Unit) {
    Text(
        "Your NAS holds the away link",
        color = CalroliaColors.onInk,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(10)
    Note(
        "Turning watch-from-anywhere on here moves the away link back to this PC. Your NAS " +
            "keeps running and keeps its libraries - but this PC becomes the machine that " +
            "publishes them, so watching from away will depend on this PC being on again.",
        CalroliaColors.onSurfaceVar,
    )
    Spacer(20)
    Primary("Move it back to this PC", onClick = onConfirm)
    Spacer(8)
    TextButton(onClick = onCancel) {
        Text("Leave it", color = CalroliaColors.onSurfaceVar, fontSize = 14.sp)
    }
}

/**
 * The paywall has two steps: with no checkout URL the button starts a purchase through buy(), and
 * once the state carries a URL the purchase page opens in the browser and the user reports when it
 * is done.
 */
@Composable
private fun PaywallBody(
    s: RemoteEnableState.Paywall,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    // The price also appears in the get-started button below, so change both together.
    Text(
        "$29.99",
        color = CalroliaColors.onInk,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(4)
    Note("One-time unlock, never a subscription.", CalroliaColors.onSurfaceVar)

    Spacer(16)
    // A message carried by the state replaces the default pitch.
    Note(
        s.message ?: "Unlock watch-from-anywhere to stream your whole library when you're away from home.",
        CalroliaColors.onInk,
    )

    Spacer(20)
    when {
        s.checkoutUrl != null -> {
            Primary("Complete your purchase") { openInBrowser(s.checkoutUrl) }
            Spacer(8)
            // Completion is not detected here; this press is what calls continueAfterLicense. The
            // call is launched in scope, so the click handler returns at once.
            TextButton(onClick = { scope.launch { controller.continueAfterLicense() } }) {
                Text("Purchase complete - continue", color = CalroliaColors.onSurfaceVar, fontSize = 14.sp)
            }
        }
        else -> TextButton(onClick = { scope.launch { controller.buy() } }) {
            Text("Get started - $29.99", color = CalroliaColors.fern, fontSize = 15.sp)
        }
    }
}
