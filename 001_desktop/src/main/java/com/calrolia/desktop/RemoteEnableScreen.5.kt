package com.calrolia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun TailscaleMissingBody(
    s: RemoteEnableState.TailscaleMissing,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    // Flips once the download page has been opened, swapping the link for a re-check button. It
    // lives only as long as this body stays composed.
    val manualOpened = remember { mutableStateOf(false) }

    // A null installError means no one-click attempt has failed yet. The early return below keeps
    // the failure layout from also rendering.
    if (s.installError == null) {
        // Not installed, not failed yet. Lead with the one-click path and
        // demote the manual route.
        Note(
            "One quick setup: Calrolia uses Tailscale, a free and widely " +
                "trusted networking tool, to publish your server at its own " +
                "encrypted web address. Calrolia can install it for you - one " +
                "click, nothing to configure.",
            CalroliaColors.onInk,
        )
        Spacer(20)
        Primary("Install Tailscale for me") {
            scope.launch { controller.installTailscale() }
        }
        Spacer(8)
        Note(
            "Windows may ask you to approve the install - that's normal.",
            CalroliaColors.silverDim,
        )
        Spacer(8)
        if (!manualOpened.value) {
            TextButton(onClick = {
                manualOpened.value = true
                openInBrowser("https://tailscale.com/download")
            }) { Text("I'd rather install it myself") }
        } else {
            TextButton(onClick = { scope.launch { controller.refresh() } }) {
                Text("I've installed it - check again")
            }
        }
        return
    }

    // The one-click install failed. Lead with the error, then show the
    // manual path as the fallback.
    Note(s.installError, CalroliaColors.crimsonBright)
    Spacer(12)
    Note(
        "No problem - install it straight from Tailscale (it takes about a " +
            "minute), then come back here and continue.",
        CalroliaColors.onSurfaceVar,
    )
    Spacer(20)
    Primary("Get Tailscale") { openInBrowser("https://tailscale.com/download") }
    Spacer(8)
    // After a failed install this starts Tailscale through the controller rather than just
    // re-checking, unlike the re-check in the not-yet-failed branch.
    TextButton(onClick = { scope.launch { controller.launchTailscale() } }) {
        Text("I've installed it - start it up")
    }
    TextButton(onClick = { scope.launch { controller.installTailscale() } }) {
        Text("Try the one-click install again")
    }
}

/**
 * Offers to keep Calrolia running in the tray; shows nothing when it
 * already does.
 */
@Composable
private fun KeepRunningRow(offer: KeepRunningOffer) {
    if (offer.alreadyKeepingRunning) return
    // null means unanswered and shows the offer; true or false hides the buttons. Being
    // remembered, it resets when this row leaves composition.
    val answered = remember { mutableStateOf<Boolean?>(null) }
    Spacer(16)
    when (answered.value) {
        true -> Note(
            "Calrolia will keep running in the tray when you close its " +
                "window. You can turn that off in Settings, or quit for " +
                "good from the tray icon.",
            CalroliaColors.silverDim,
        )
        // Nothing is passed to offer here, so "not now" only hides the buttons locally.
        false -> { /* answered "not now" */ }
        null -> {
            Note(
                "Calrolia turns watch-from-anywhere off for you - when you " +
                    "stop paying, when you sign a device out, or when you " +
                    "delete your account. It can only do that while it is " +
                    "running.",
                CalroliaColors.onSurfaceVar,
            )
            Spacer(10)
            TextButton(onClick = {
                offer.answer(InstalledDevice.ThisDevice)
                answered.value = true
            }) { Text("Keep Calrolia running in the tray") }
            TextButton(onClick = { answered.value = false }) { Text("Not now") }
        }
    }
}
