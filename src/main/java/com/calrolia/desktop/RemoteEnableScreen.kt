/*
 * Renders the remote-access setup screen as a single card whose body is picked from the current
 * `RemoteEnableState` that the controller publishes. Control runs in a loop: a click launches a
 * suspend call on the controller in a composition-bound scope, the controller publishes a new
 * state, and the `when` recomposes into the matching body. When the screen is first composed, one
 * effect starts either the full enable flow or the pairing-code-only flow, depending on
 * `pairingOnly`. Below the bodies, small private helpers (`Primary`, `Field`, `Note`, the `Int`
 * `Spacer`) give every body the same styling, and `openInBrowser` hands web pages to the system
 * browser.
 */
package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.remote.MoveHomeServerCopy
import com.calrolia.desktop.remote.MoveHomeServerOffer
import com.calrolia.desktop.remote.ReadyPress
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.desktop.remote.SignInStage
import com.calrolia.desktop.remote.readyPress
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Public subhead used in place of the enable pitch whenever the screen runs with `pairingOnly`
 * set.
 */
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
    // Coroutines launched from click handlers belong to this composition, so they are cancelled
    // when the screen leaves the composition.
    val scope = rememberCoroutineScopeCompat()
    // `collectAsState` without an initial value needs `controller.state` to be a `StateFlow`. Each
    // new value recomposes the card and picks a body in the `when` below.
    val state by controller.state.collectAsState()

    // The effect is keyed on `pairingOnly`, so it runs once on entry and again only if that flag
    // changes, not on every recomposition.
    LaunchedEffect(pairingOnly) {
        // With `pairingOnly = true` the screen goes straight to minting a code; with `false` it
        // starts the whole enable flow through `start()`.
        if (pairingOnly) controller.mintPairingCodeOnly() else controller.start()
    }

    // The box fills the window so that the card can be centred and the close button can be pinned
    // to the top-right corner over it.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize().background(CalroliaColors.ink),
        contentAlignment = Alignment.Center,
    ) {
        // The card has a fixed width of 460dp. Every body below is laid out inside this column and
        // is centred horizontally.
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
            // The subhead follows the mode: the pairing text in pairing-only mode, otherwise the
            // free-at-home / one-time-unlock pitch.
            Note(
                if (pairingOnly) PAIR_ONLY_SUBHEAD
                else "Turn on secure remote access to this server. It stays free at home; " +
                    "away-from-home is the one-time unlock.",
                CalroliaColors.onSurfaceVar,
            )
            Spacer(28)

            // The state is copied into a local `s` because a delegated `by` property cannot be
            // smart-cast, and the branches need the subtype's fields.
            when (val s = state) {
                is RemoteEnableState.SignIn -> SignInBody(s, scope, controller)
                // In pairing-only mode, Ready offers to pair again by rerunning mintPairingCodeOnly.
                // The move-offer and Jellyfin arguments are then ignored.
                RemoteEnableState.Ready ->
                    if (pairingOnly) {
                        // Creating another code reruns the same mint call that the entry effect
                        // used in pairing-only mode.
                        PairOnlyReadyBody(
                            onCreateCode = { scope.launch { controller.mintPairingCodeOnly() } },
                            onClose = onClose,
                        )
                    } else {
                        // A null `moveOffer` is treated as `Hidden`, so `ReadyBody` always gets a
                        // non-null offer.
                        ReadyBody(scope, controller, moveOffer ?: MoveHomeServerOffer.Hidden, jellyfinHost, onMoveToNas)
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

/**
 * Shows a two-step sign-in in one card: an email field while `stage` is `Email`, and a code field
 * for every other stage, followed by the state's message and error.
 */
@Composable
private fun SignInBody(
    s: RemoteEnableState.SignIn,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    if (s.stage == SignInStage.Email) {
        // The field is seeded from `s.email` only when this branch is first composed; later state
        // updates do not overwrite what the user has typed.
        var email by remember { mutableStateOf(s.email) }
        Field(email, { email = it }, label = "Email", keyboard = KeyboardType.Email)
        Spacer(16)
        // The button is disabled while `s.busy`, so a send that is already in flight cannot be
        // started twice from here.
        Primary("Send code", enabled = !s.busy) { scope.launch { controller.sendCode(email) } }
    } else {
        // The code field starts empty. It lives in the other branch from the email field, so each
        // keeps its own remembered text.
        var code by remember { mutableStateOf("") }
        Field(code, { code = it }, label = "Code", keyboard = KeyboardType.Number)
        Spacer(16)
        Primary("Verify", enabled = !s.busy) { scope.launch { controller.verifyCode(code) } }
        Spacer(8)
        // A resend uses `s.email` from the state rather than a field, because the email field is
        // not composed in this branch.
        TextButton(onClick = { scope.launch { controller.sendCode(s.email) } }) {
            Text("Send a new code", color = CalroliaColors.flameAmber)
        }
    }
    // Both notes can show at once; the neutral message always comes above the error.
    s.message?.let { Spacer(12); Note(it, CalroliaColors.onSurfaceVar) }
    s.error?.let { Spacer(12); Note(it, CalroliaColors.crimsonBright) }
}

/**
 * Waits on the Tailscale browser sign-in with a spinner and offers to reopen the sign-in page.
 */
@Composable
private fun TailscaleLoginBody(url: String) {
    // Open it automatically once; the button below opens it again on demand.
    LaunchedEffect(url) { openInBrowser(url) }
    // Nothing on this body moves the flow forward. It changes only when the controller publishes a
    // new state.
    Busy("Waiting for Tailscale sign-in")
    Spacer(16)
    Note(
        "A browser opened to Tailscale's sign-in page. Sign in, or " +
            "create a free account if you don't have one - it " +
            "takes about a minute, and the network it creates belongs to " +
            "you. This continues automatically once you're signed in.",
        CalroliaColors.onSurfaceVar,
    )
    Spacer(12)
    TextButton(onClick = { openInBrowser(url) }) {
        Text("Open the sign-in page", color = CalroliaColors.flameAmber)
    }
}

/**
 * Asks the user to approve public addresses on their Tailscale page, then retry.
 */
@Composable
private fun FunnelEnableBody(url: String, scope: CoroutineScope, controller: RemoteEnableController) {
    // Open the approval page as soon as this body is shown.
    LaunchedEffect(url) { openInBrowser(url) }
    // The browser opens again only if a new `url` arrives; recomposing with the same url leaves it
    // alone.
    Text("One click on your Tailscale page", color = CalroliaColors.onInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(12)
    Note(
        "A new Tailscale account does not allow public addresses until you say so once. A browser opened to your own Tailscale page - approve it there, then come back and try again. Nothing else about your setup changes, and you only do this once.",
        CalroliaColors.onSurfaceVar,
    )
    Spacer(16)
    TextButton(onClick = { openInBrowser(url) }) { Text("Open the approval page") }
    Spacer(12)
    // A `FunnelEnableAction` is built around the controller and invoked inside the launched
    // coroutine, so the click returns at once.
    Primary("I have approved it - try again") { scope.launch { FunnelEnableAction(controller)() } }
}

/**
 * The Ready card, which has two modes: the normal enable offer, or a move-back confirmation that
 * takes over the whole body while `confirmingMoveBack` is true.
 */
@Composable
private fun ReadyBody(
    scope: CoroutineScope,
    controller: RemoteEnableController,
    moveOffer: MoveHomeServerOffer,
    jellyfinHost: String?,
    onMoveToNas: (() -> Unit)?,
) {
    // This flag is local to the composition: it resets to false if `ReadyBody` leaves and
    // re-enters the composition.
    var confirmingMoveBack by remember { mutableStateOf(false) }
    // The early `return` makes the confirmation the only content. Cancelling clears the flag and
    // the normal body comes back on recomposition.
    if (confirmingMoveBack) {
        MoveBackConfirmBody(
            // Enabling here overrules the banked yield, which is what moves the link back.
            onConfirm = { scope.launch { controller.enable() } },
            onCancel = { confirmingMoveBack = false },
        )
        return
    }
    // A plain warning shown before any enable, with no state attached.
    Note(
        "This publishes your server at a public web address on the internet. The connection is encrypted, but the address isn't a secret - the passwords on your server's accounts are what keep other people out.",
        CalroliaColors.onSurfaceVar,
    )
    Spacer(20)
    // The primary button enables through `enableNow` (the `ReadyEnableAction` run). The secondary
    // button below calls `controller.enable()` directly.
    Primary("Enable watch-from-anywhere") {
        // An eligible move offer sends the click to the move-back confirmation, which enables only
        // once confirmed.
        if (moveOffer.eligible) confirmingMoveBack = true
        else scope.launch { enableNow(controller) }
    }
    Spacer(10)
    // Like the primary button, an eligible move offer goes to the move-back confirmation first.
    TextButton(onClick = {
        if (moveOffer.eligible) confirmingMoveBack = true
        else scope.launch { controller.enable() }
    }) { Text("Enable it, then test playback") }
    // The move row is drawn under the buttons and decides for itself whether to show anything.
    MoveHomeServerRow(moveOffer, jellyfinHost, onMoveToNas)
}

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
    // `Hidden` draws nothing, `AlreadyMoved` draws only a note, and `Offered` draws the copy and
    // an action.
    when (offer) {
        MoveHomeServerOffer.Hidden -> Unit

        // An informational note only, with no action attached.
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
    // Stateless: both choices go to the caller's callbacks. `ReadyBody` supplies an enable for
    // confirm and a flag reset for cancel.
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
 * Shows the one-time unlock. Which buttons appear depends on whether the paywall state already
 * carries a checkout URL.
 */
@Composable
private fun PaywallBody(
    s: RemoteEnableState.Paywall,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    // The price is a literal that appears again in the "Get started" label below; the two must be
    // changed together.
    Text(
        "$29.99",
        color = CalroliaColors.onInk,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(4)
    Note("One-time unlock, never a subscription.", CalroliaColors.onSurfaceVar)

    Spacer(16)
    // The state's own message, when present, replaces the default pitch.
    Note(
        s.message ?: "Unlock watch-from-anywhere to stream your whole library when you're away from home.",
        CalroliaColors.onInk,
    )

    Spacer(20)
    // With a `checkoutUrl` the card offers to open it and to continue. Without one it offers
    // `buy()`, and the checkout buttons appear only once a later Paywall state carries a URL.
    when {
        s.checkoutUrl != null -> {
            // `openInBrowser` runs on the click thread and swallows any failure, so a bad URL
            // simply does nothing.
            Primary("Complete your purchase") { openInBrowser(s.checkoutUrl) }
            Spacer(8)
            // Completion is not detected here; this press runs the enable again, which the control
            // plane lets past the unlock once the purchase is on the account. The call is launched
            // in scope, so the click handler returns at once.
            TextButton(onClick = { scope.launch { controller.enable() } }) {
                Text("Purchase complete - continue", color = CalroliaColors.onSurfaceVar, fontSize = 14.sp)
            }
        }
        else -> TextButton(onClick = { scope.launch { controller.buy() } }) {
            Text("Get started - $29.99", color = CalroliaColors.fern, fontSize = 15.sp)
        }
    }
}

/**
 * Offers a one-click Tailscale install, or a manual route once an install has failed. The two
 * layouts are chosen by whether `s.installError` is null.
 */
@Composable
private fun TailscaleMissingBody(
    s: RemoteEnableState.TailscaleMissing,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    // The flag remembers that the manual page was opened, and swaps the "install myself" link for
    // a recheck link.
    val manualOpened = remember { mutableStateOf(false) }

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
        // Before the manual page is opened the link opens it; after that the same slot runs the
        // enable again to detect the install.
        if (!manualOpened.value) {
            TextButton(onClick = {
                manualOpened.value = true
                openInBrowser("https://tailscale.com/download")
            }) { Text("I'd rather install it myself") }
        } else {
            TextButton(onClick = { scope.launch { controller.enable() } }) {
                Text("I've installed it - check again")
            }
        }
        // The `return` keeps the failure layout below from being drawn under the first-try layout.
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
    // Opens the download page directly. Nothing here detects the install, so the user continues
    // with the buttons below.
    Primary("Get Tailscale") { openInBrowser("https://tailscale.com/download") }
    Spacer(8)
    // After a failed install this runs the enable again, which finds the installed Tailscale and
    // starts it with `tailscale up`.
    TextButton(onClick = { scope.launch { controller.enable() } }) {
        Text("I've installed it - start it up")
    }
    // This retries the automatic install, which lets the user leave the manual route.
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
    // When the app already keeps running the row is skipped entirely, spacer included.
    if (offer.alreadyKeepingRunning) return
    // `answered` is tri-state: null means not yet answered and shows the offer, true shows the
    // tray note, and false shows nothing more.
    val answered = remember { mutableStateOf<Boolean?>(null) }
    // The spacer is drawn in every case, including after "Not now".
    Spacer(16)
    when (answered.value) {
        true -> Note(
            "Calrolia will keep running in the tray when you close its " +
                "window. You can turn that off in Settings, or quit for " +
                "good from the tray icon.",
            CalroliaColors.silverDim,
        )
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
            // The click records the answer before the caller's handler runs, so the row switches
            // to the tray note on the next recomposition.
            TextButton(onClick = { keepRunningClick(offer, answered) }) { Text("Keep Calrolia running in the tray") }
            TextButton(onClick = { answered.value = false }) { Text("Not now") }
        }
    }
}

/**
 * The live card: the public address, the recorded local check of the link, the optional
 * keep-running offer, and actions to pair, recheck or close.
 */
@Composable
private fun LiveBody(s: RemoteEnableState.Live, scope: kotlinx.coroutines.CoroutineScope, controller: RemoteEnableController, onClose: () -> Unit, keepRunning: KeepRunningOffer? = null) {
    Text("You're live.", color = CalroliaColors.onInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(10)
    Note("This server can now be watched from anywhere. Pair a device below (a phone, a laptop, or a TV), or sign in on another device with the same account.", CalroliaColors.onSurfaceVar)
    // Only shown when this PC relays the link for a server on another device.
    if (s.viaBridge) { Spacer(10); Note("Your server runs on another device on your home network, so this PC is carrying the secure link to it. That means watching from away works while this PC is on. It's the bridge, not the destination - Calrolia is building a small companion that runs beside it on that device instead, and when it arrives this PC won't need to stay on.", CalroliaColors.silverDim) }
    Spacer(16)
    // The public URL is shown as plain text. It is not a link, and nothing on this card opens it.
    Text(text = s.publicUrl, color = CalroliaColors.crimsonBright, fontSize = 13.sp, textAlign = TextAlign.Center)
    Spacer(12)
    // The three recorded outcomes map one-to-one to notes; only `Missing` uses the error colour.
    when (s.localCheck) {
        com.calrolia.desktop.remote.RecordedFunnelCheck.Present -> Note("Checked on this PC: the secure link is up.", CalroliaColors.silverDim)
        com.calrolia.desktop.remote.RecordedFunnelCheck.Missing -> Note("This address is on file, but nothing on this PC is serving it right now. Calrolia tried to bring it back - choose Check again in a moment.", CalroliaColors.crimsonBright)
        com.calrolia.desktop.remote.RecordedFunnelCheck.Unknown -> Note("Couldn't check the link on this PC just now.", CalroliaColors.silverDim)
    }
    // With no `keepRunning` offer the row is left out completely.
    keepRunning?.let { KeepRunningRow(it) }
    Spacer(20)
    Primary("Pair a device") {
        // Pairing runs a `LiveMintAction` around the controller. Its result arrives as a new
        // state, usually the `PairingCode` body.
        scope.launch { LiveMintAction(controller)() }
    }
    Spacer(8)
    // Rechecking runs a `LiveRecheckAction`, which lets the user refresh `localCheck` after the
    // `Missing` note.
    TextButton(onClick = { scope.launch { LiveRecheckAction(controller)() } }) { Text("Check again") }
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
    // Used by the main screen in pairing-only mode; it only forwards clicks to the caller.
    Note("Your server's away-from-home link is already running beside it, so there is nothing to turn on here. Create a code and enter it on the phone under \"Pair with a code.\"", CalroliaColors.onSurfaceVar)
    Spacer(20)
    Primary("Create a pairing code", onClick = onCreateCode)
    Spacer(8)
    TextButton(onClick = onClose) { Text("Close", color = CalroliaColors.onSurfaceVar, fontSize = 12.sp) }
}

/**
 * Shows a freshly minted code with two exits: Done closes the screen, and Back returns to the flow
 * the screen was opened in.
 */
@Composable
private fun PairingCodeBody(code: String, scope: kotlinx.coroutines.CoroutineScope, controller: RemoteEnableController, onClose: () -> Unit, pairingOnly: Boolean = false) {
    Text("Pair your device", color = CalroliaColors.onInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(10)
    Note("On the other device, open Calrolia, choose \"Pair with a code,\" and enter:", CalroliaColors.onSurfaceVar)
    Spacer(18)
    // The code is shown exactly as the controller gave it, without reformatting.
    Text(text = code, color = CalroliaColors.crimson, fontSize = 36.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Spacer(14)
    Note("This code works once and expires in a few minutes.", CalroliaColors.silverDim)
    Spacer(24)
    // Done closes the screen through the caller and does not touch the controller.
    Primary("Done", onClick = onClose)
    Spacer(8)
    // Back goes through the controller, unlike Done. In pairing-only mode it resets that flow to
    // Ready; otherwise it starts the screen's flow again, which lands on Live while the link is up.
    TextButton(onClick = { scope.launch { if (pairingOnly) controller.reset() else controller.start() } }) { Text("Back", color = CalroliaColors.onSurfaceVar, fontSize = 12.sp) }
}

@Composable
private fun FailedBody(
    message: String,
    scope: CoroutineScope,
    controller: RemoteEnableController,
    onClose: () -> Unit,
    pairingOnly: Boolean = false,
) {
    // The failure text comes straight from the state and is shown in the error colour.
    Note(message, CalroliaColors.crimsonBright)
    Spacer(20)
    // The retry depends on the mode: a new code in pairing-only mode, or the whole enable again
    // otherwise.
    Primary("Try again") { scope.launch { startRetry(pairingOnly, controller) } }
    Spacer(8)
    // This only closes the screen; no controller call is made.
    TextButton(onClick = onClose) { Text("Use local playback instead") }
}

/**
 * The full-width 48dp primary action used by every body. When disabled it keeps the same text
 * colour on a deeper crimson.
 */
@Composable
private fun Primary(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = CalroliaColors.crimson,
            contentColor = CalroliaColors.onAccent,
            disabledContainerColor = CalroliaColors.crimsonDeep,
            disabledContentColor = CalroliaColors.onAccent,
        ),
    ) { Text(text, fontSize = 16.sp) }
}

/**
 * A single-line text field with the screen's colours. `keyboard` is only a hint for the input type
 * and does not check the text.
 */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboard: KeyboardType,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = CalroliaColors.onInk,
            unfocusedTextColor = CalroliaColors.onInk,
            cursorColor = CalroliaColors.crimson,
            focusedBorderColor = CalroliaColors.crimson,
            unfocusedBorderColor = CalroliaColors.outline,
            focusedLabelColor = CalroliaColors.crimson,
            unfocusedLabelColor = CalroliaColors.silverDim,
        ),
    )
}

/**
 * A spinner with a message under it, used for `Working` and for the Tailscale sign-in wait.
 */
@Composable
private fun Busy(message: String) {
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = CalroliaColors.crimson)
        Spacer(16)
        Note(message, CalroliaColors.onSurfaceVar)
    }
}

/**
 * Every secondary line on the screen goes through here at 13sp, centred, in the colour the caller
 * passes.
 */
@Composable
private fun Note(text: String, color: Color) {
    Text(text, color = color, fontSize = 13.sp, textAlign = TextAlign.Center)
}

/**
 * An overload taking a height in dp; it resolves to the foundation `Spacer(Modifier)` because of
 * the parameter type.
 */
@Composable private fun Spacer(height: Int) { Spacer(Modifier.height(height.dp)) }

/**
 * A thin wrapper around `rememberCoroutineScope`, so the scope keeps that function's lifetime tied
 * to the composition.
 */
@Composable private fun rememberCoroutineScopeCompat() = androidx.compose.runtime.rememberCoroutineScope()

/** Opens [url] in the default browser when the desktop supports it; any failure is ignored. */
private fun openInBrowser(url: String) {
  // `runCatching` also absorbs a malformed URI and a platform that lacks the browse action. On an
  // unsupported desktop the call silently does nothing.
  runCatching {
    if (java.awt.Desktop.isDesktopSupported()) {
      java.awt.Desktop.getDesktop().browse(java.net.URI(url))
    }
  }
}

// Accessors for the state the screen's bodies read and write.
private fun remoteEnableState(state: State<RemoteEnableState>): RemoteEnableState = state.value

private fun signInEmail(email: MutableState<String>): String = email.value

private fun setSignInEmail(email: MutableState<String>, value: String) {
  email.value = value
}

private fun signInEmailChanged(email: MutableState<String>, value: String) {
  setSignInEmail(email, value)
}

private fun signInCode(code: MutableState<String>): String = code.value

private fun setSignInCode(code: MutableState<String>, value: String) {
  code.value = value
}

private fun signInCodeChanged(code: MutableState<String>, value: String) {
  setSignInCode(code, value)
}

private fun readyConfirmingMoveBack(confirmingMoveBack: MutableState<Boolean>): Boolean =
  confirmingMoveBack.value

private fun setReadyConfirmingMoveBack(
  confirmingMoveBack: MutableState<Boolean>,
  value: Boolean,
) {
  confirmingMoveBack.value = value
}

private fun tailscaleManualOpened(manualOpened: MutableState<Boolean>): Boolean =
  manualOpened.value

private fun setTailscaleManualOpened(
  manualOpened: MutableState<Boolean>,
  value: Boolean,
) {
  manualOpened.value = value
}

private fun keepRunningAnswered(answered: MutableState<Boolean?>): Boolean? = answered.value

/**
 * Only `keepRunningClick` writes through this setter here; a null value would bring the
 * keep-running offer back.
 */
private fun setKeepRunningAnswered(answered: MutableState<Boolean?>, value: Boolean?) {
  answered.value = value
}

private fun readyPressAction(
  moveOffer: MoveHomeServerOffer,
  scope: CoroutineScope,
  controller: RemoteEnableController,
  confirmingMoveBack: MutableState<Boolean>,
) {
  when (readyPress(moveOffer)) {
    ReadyPress.ConfirmMoveBack -> setReadyConfirmingMoveBack(confirmingMoveBack, true)
    ReadyPress.EnableNow -> scope.launch { enableNow(controller) }
  }
}

/**
 * The answer is set to true first, then the offer's handler runs, in that order on every click.
 */
private fun keepRunningClick(offer: KeepRunningOffer, answered: MutableState<Boolean?>) {
  setKeepRunningAnswered(answered, true)
  offer.onKeepRunning()
}

/** The Ready card's enable, the same run as [ReadyEnableAction]. */
private suspend fun enableNow(controller: RemoteEnableController) = ReadyEnableAction(controller)()

/** The Failed card's retry: a new code in pairing-only mode, else the whole enable again ([FailedBodyAction]). */
private suspend fun startRetry(pairingOnly: Boolean, controller: RemoteEnableController) =
  FailedBodyAction(pairingOnly, controller)()

@Composable private fun RowScope.primaryLabel(text: String) = Text(text, fontWeight = FontWeight.SemiBold)

@Composable private fun fieldLabel(label: String) = Text(label)
