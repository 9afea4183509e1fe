/*
 * Renders a single-window wizard for turning on remote access to this server by watching the
 * controller's StateFlow and drawing one body per state. The top-level composable starts the
 * controller once and collects its state. It then picks a body through a `when` over the state
 * type. Each body shows text and buttons whose clicks launch suspend controller calls on one
 * composition-scoped coroutine scope passed down from the top. The bodies never change step
 * themselves: the next step appears only when the controller emits a new state. Small private
 * helpers give every step the same button, text field, spinner, note text and spacing, and a
 * browser helper opens external pages through the desktop API.
 */
package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.desktop.remote.SignInStage
import com.calrolia.tv.designsystem.CalroliaColors
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both the manual-install link and the fallback after a failed install open this, so both paths
 * land on the same download page.
 */
private const val TAILSCALE_DOWNLOAD_URL = "https://tailscale.com/download"

/**
 * "Watch from anywhere" - a step-by-step wizard hosted in one window.
 *
 * Driven entirely by [RemoteEnableController]; this composable holds no decision logic and
 * only renders the controller's current state.
 */
@Composable
fun RemoteEnableScreen(
    controller: RemoteEnableController,
    onClose: () -> Unit,
) {
    // Coroutines launched from button clicks run on this scope, which is cancelled when this
    // screen leaves the composition.
    val scope = rememberCoroutineScopeCompat()
    // With no initial value given, collectAsState reads the StateFlow's current value first and
    // then recomposes on each new emission.
    val state by controller.state.collectAsState()

    // Keyed on Unit, so start runs once each time the screen enters the composition, not on every
    // recomposition; leaving and re-entering calls it again.
    LaunchedEffect(Unit) { controller.start() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CalroliaColors.Ink),
        contentAlignment = Alignment.Center,
    ) {
        // The card has a fixed width of 460dp, and its height grows with whichever body is shown;
        // the surrounding Box centers it on the Ink background.
        Column(
            modifier = Modifier
                .width(460.dp)
                .background(CalroliaColors.Surface, RoundedCornerShape(18.dp))
                .border(1.dp, CalroliaColors.Outline, RoundedCornerShape(18.dp))
                .padding(36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Watch from anywhere",
                color = CalroliaColors.OnInk,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(6)
            Note(
                "Turn on secure remote access to this server. It stays free at home; " +
                    "away-from-home is the one-time unlock.",
                CalroliaColors.OnSurfaceVar,
            )
            Spacer(28)

            // Binding the state to a local lets each branch smart-cast it to its subtype, which
            // the delegated property does not allow; Ready is matched by equality rather than by
            // an is check.
            when (val s = state) {
                // Sign in or sign up to Calrolia.
                is RemoteEnableState.SignIn -> SignInBody(s, scope, controller)

                // Ready: one button to enable watch-from-anywhere.
                RemoteEnableState.Ready -> ReadyBody(scope, controller)

                is RemoteEnableState.Working -> Busy(s.message)

                // A browser tab is open for the Tailscale sign-in; we're waiting for it
                // to come back authed.
                is RemoteEnableState.WaitingForTailscaleLogin -> TailscaleLoginBody(s.loginUrl)

                // The one-time unlock.
                is RemoteEnableState.Paywall -> PaywallBody(s, scope, controller)

                // Tailscale is not installed yet.
                is RemoteEnableState.TailscaleMissing -> TailscaleMissingBody(s, scope, controller)

                // Live, then pair a device.
                is RemoteEnableState.Live -> LiveBody(s.publicUrl, scope, controller, onClose)
                is RemoteEnableState.PairingCode -> PairingCodeBody(s.code, scope, controller, onClose)
                is RemoteEnableState.Failed -> FailedBody(s.message, scope, controller, onClose)
            }
        }

        // A close affordance that never traps the user - they can always bail out.
        TextButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
        ) { Text("Close", color = CalroliaColors.SilverDim) }
    }
}

@Composable
private fun SignInBody(
    s: RemoteEnableState.SignIn,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    // The two stages sit in separate branches, so each keeps its own remembered text, and
    // switching stage discards the other branch's field contents.
    if (s.stage == SignInStage.Email) {
        // Seeded from the state only on this branch's first composition: remember has no key, so a
        // later SignIn state carrying a different email does not overwrite what the user typed.
        var email by remember { mutableStateOf(s.email) }
        Field(email, { email = it }, "Email", KeyboardType.Email)
        Spacer(16)
        // While s.busy is true the button is disabled, so repeated clicks cannot launch a second
        // submitEmail; the email is passed exactly as typed, with no trimming or checks here.
        Primary("Send code", enabled = !s.busy) {
            scope.launch { controller.submitEmail(email) }
        }
    } else {
        var code by remember { mutableStateOf("") }
        Field(code, { code = it }, "Code", KeyboardType.Number)
        Spacer(16)
        // Verify is gated on busy the same way, and the code goes to the controller as typed,
        // including when it is empty.
        Primary("Verify", enabled = !s.busy) {
            scope.launch { controller.submitCode(code) }
        }
        Spacer(8)
        // Back is not gated on busy, and it hands the whole current SignIn state to restartSignIn.
        TextButton(onClick = { scope.launch { controller.restartSignIn(s) } }) {
            Text("Back", color = CalroliaColors.SilverDim)
        }
    }
    // Message and error are independent: each shows only when non-null, both can appear together,
    // and the error follows in the brighter crimson.
    s.message?.let { Spacer(12); Note(it, CalroliaColors.OnSurfaceVar) }
    s.error?.let { Spacer(12); Note(it, CalroliaColors.CrimsonBright) }
}

@Composable
private fun TailscaleLoginBody(url: String) {
    // Opens Tailscale's own sign-in page and waits; the button below reopens it in case
    // the browser didn't open.
    LaunchedEffect(url) { openInBrowser(url) }
    Busy("Waiting for Tailscale sign-in")
    Spacer(16)
    Note(
        "A browser opened to Tailscale's sign-in page. Sign in, or create a free " +
            "account if you don't have one - it takes about a minute, and the " +
            "network it creates belongs to you. This continues automatically once " +
            "you're signed in.",
        CalroliaColors.OnSurfaceVar,
    )
    Spacer(12)
    // Reopening needs no controller call: it only reruns the browser helper with the same URL, and
    // the wait continues because the state is unchanged.
    TextButton(onClick = { openInBrowser(url) }) {
        Text("Open the sign-in page again", color = CalroliaColors.SilverDim)
    }
}

@Composable
private fun ReadyBody(scope: CoroutineScope, controller: RemoteEnableController) {
    Note(
        "This publishes your server at a public web address on the internet. " +
            "The connection is encrypted, but the address isn't a secret - the " +
            "passwords on your Jellyfin accounts are what keep other people out.",
        CalroliaColors.OnSurfaceVar,
    )
    Spacer(20)
    // Enable and Refresh both launch with no busy gating here; only the controller's next emitted
    // state replaces these buttons.
    Primary("Enable watch-from-anywhere") {
        scope.launch { controller.enableRemoteAccess() }
    }
    Spacer(10)
    TextButton(onClick = { scope.launch { controller.refreshRemoteStatus() } }) {
        Text("Refresh", color = CalroliaColors.SilverDim)
    }
}

@Composable
private fun PaywallBody(
    s: RemoteEnableState.Paywall,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    // The price is fixed text in the UI and is not read from the state.
    Text(
        "$19.99",
        color = CalroliaColors.OnInk,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(4)
    Note("One-time unlock, never a subscription.", CalroliaColors.OnSurfaceVar)
    Spacer(16)
    // A message supplied by the controller replaces this default text when present.
    val message = s.message
        ?: "Unlock watch-from-anywhere to stream your whole library when you're away from home."
    Note(message, CalroliaColors.OnInk)
    Spacer(20)
    // Copied to a local so the null check below smart-casts it inside the click lambda. With a
    // URL, the main button opens checkout and a second button asks the controller to recheck;
    // without one, only the unlock link appears, which calls purchaseRemoteAccess.
    val checkoutUrl = s.checkoutUrl
    if (checkoutUrl != null) {
        Primary("Complete your purchase") { openInBrowser(checkoutUrl) }
        Spacer(8)
        TextButton(onClick = { scope.launch { controller.recheckPurchase() } }) {
            Text("I've paid - check again", color = CalroliaColors.SilverDim)
        }
    } else {
        TextButton(onClick = { scope.launch { controller.purchaseRemoteAccess() } }) {
            Text("Unlock watch-from-anywhere", color = CalroliaColors.Crimson)
        }
    }
}

@Composable
private fun TailscaleMissingBody(
    s: RemoteEnableState.TailscaleMissing,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    // Records whether the manual download page was opened; it lives only while this body stays
    // composed, so it resets to false if the controller moves to another state and back.
    var manualOpened by remember { mutableStateOf(false) }

    // A null installError means no install attempt has failed yet, so the one-click install is
    // offered first.
    if (s.installError == null) {
        Note(
            "One quick setup: Calrolia uses Tailscale, a free and widely trusted " +
                "networking tool, to publish your server at its own encrypted web " +
                "address. Calrolia can install it for you - one click, nothing to configure.",
            CalroliaColors.OnInk,
        )
        Spacer(20)
        Primary("Install Tailscale for me") {
            scope.launch { controller.installTailscale() }
        }
        Spacer(8)
        Note(
            "Windows may ask you to approve the install - that's normal.",
            CalroliaColors.SilverDim,
        )
        Spacer(8)
        // The continue button appears only after the manual link was clicked once; the click sets
        // the flag before opening the page, so the swap happens even if the browser fails to open.
        if (manualOpened) {
            TextButton(onClick = { scope.launch { controller.confirmTailscaleInstalled() } }) {
                Text("I installed it - continue", color = CalroliaColors.SilverDim)
            }
        } else {
            TextButton(
                onClick = {
                    manualOpened = true
                    openInBrowser(TAILSCALE_DOWNLOAD_URL)
                },
            ) { Text("Or install it manually", color = CalroliaColors.SilverDim) }
        }
    } else {
        // The install failed: fall back to the download page, then re-check.
        Note(s.installError, CalroliaColors.CrimsonBright)
        Spacer(12)
        Note(
            "No problem - install it straight from Tailscale (it takes about a " +
                "minute), then come back here and continue.",
            CalroliaColors.OnSurfaceVar,
        )
        Spacer(20)
        // This button only opens the download page and tells the controller nothing; the two
        // buttons below are what report back.
        Primary("Get Tailscale", enabled = true) { openInBrowser(TAILSCALE_DOWNLOAD_URL) }
        Spacer(8)
        // Check again and Continue call different controller methods, and the controller alone
        // decides which state each one leads to.
        TextButton(onClick = { scope.launch { controller.recheckTailscale() } }) {
            Text("Check again", color = CalroliaColors.SilverDim)
        }
        TextButton(onClick = { scope.launch { controller.retryTailscale() } }) {
            Text("Continue", color = CalroliaColors.SilverDim)
        }
    }
}

@Composable
private fun LiveBody(
    publicUrl: String,
    scope: CoroutineScope,
    controller: RemoteEnableController,
    onClose: () -> Unit,
) {
    Text("You're live.", color = CalroliaColors.OnInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(10)
    Note(
        "This server can now be watched from anywhere. Pair a phone, laptop, or " +
            "TV below, or sign in on another device with the same account.",
        CalroliaColors.OnSurfaceVar,
    )
    Spacer(16)
    // The public address is shown as plain, centered text.
    Text(publicUrl, color = CalroliaColors.Crimson, fontSize = 13.sp, textAlign = TextAlign.Center)
    Spacer(24)
    // Pairing keeps the wizard open, while Done closes it through onClose without notifying the
    // controller.
    Primary("Pair a device") { scope.launch { controller.pairDevice() } }
    Spacer(8)
    TextButton(onClick = onClose) { Text("Done", color = CalroliaColors.SilverDim) }
}

@Composable
private fun PairingCodeBody(
    code: String,
    scope: CoroutineScope,
    controller: RemoteEnableController,
    onClose: () -> Unit,
) {
    Text("Pair your device", color = CalroliaColors.OnInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(10)
    Note(
        "On the other device, open Calrolia, choose \"Pair with a code,\" and enter:",
        CalroliaColors.OnSurfaceVar,
    )
    Spacer(18)
    Text(
        code,
        color = CalroliaColors.Crimson,
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Spacer(14)
    Note("This code works once and expires in a few minutes.", CalroliaColors.SilverDim)
    Spacer(24)
    // Done calls onClose directly and sends nothing to the controller; a fresh code is requested
    // only through the button below.
    Primary("Done", onClick = onClose)
    Spacer(8)
    TextButton(onClick = { scope.launch { controller.regeneratePairingCode() } }) {
        Text("Get a new code", color = CalroliaColors.SilverDim)
    }
}

@Composable
private fun FailedBody(
    message: String,
    scope: CoroutineScope,
    controller: RemoteEnableController,
    onClose: () -> Unit,
) {
    Note(message, CalroliaColors.CrimsonBright)
    Spacer(20)
    // Try again calls retryEnable whichever step failed, and Close here does the same as the
    // corner button.
    Primary("Try again") { scope.launch { controller.retryEnable() } }
    Spacer(8)
    TextButton(onClick = onClose) { Text("Close", color = CalroliaColors.SilverDim) }
}

// ---------------------------------------------------------------------------
// Small building blocks
// ---------------------------------------------------------------------------

@Composable
private fun Primary(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Fills the card width at a fixed 48dp height; when disabled, only the container darkens to
    // CrimsonDeep while the label color stays the same.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = CalroliaColors.Crimson,
            contentColor = CalroliaColors.OnAccent,
            disabledContainerColor = CalroliaColors.CrimsonDeep,
            disabledContentColor = CalroliaColors.OnAccent,
        ),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboard: KeyboardType,
) {
    // Stateless: the caller owns the text and must write each change back through onValueChange,
    // or typing has no visible effect; singleLine keeps Enter from adding a line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = CalroliaColors.OnInk,
            unfocusedTextColor = CalroliaColors.OnInk,
            focusedBorderColor = CalroliaColors.Crimson,
            unfocusedBorderColor = CalroliaColors.Outline,
            focusedLabelColor = CalroliaColors.Crimson,
            unfocusedLabelColor = CalroliaColors.SilverDim,
            cursorColor = CalroliaColors.Crimson,
        ),
    )
}

@Composable
private fun Busy(message: String) {
    // Centers a spinner above its message; it serves both the Working state and, with fixed text,
    // the Tailscale wait.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = CalroliaColors.Crimson)
        Spacer(16)
        Note(message, CalroliaColors.OnSurfaceVar)
    }
}

@Composable
private fun Note(text: String, color: Color) {
    // Every note uses the same 13sp centered text, and only the color varies by role.
    Text(text, color = color, fontSize = 13.sp, textAlign = TextAlign.Center)
}

@Composable
private fun Spacer(height: Int) {
    // Fully qualified because this helper reuses the library's Spacer name and the file does not
    // import it; the Int is read as dp.
    androidx.compose.foundation.layout.Spacer(Modifier.height(height.dp))
}

/**
 * A thin wrapper around rememberCoroutineScope; the scope it returns stays the same across
 * recompositions.
 */
@Composable
private fun rememberCoroutineScopeCompat() = androidx.compose.runtime.rememberCoroutineScope()

private fun openInBrowser(url: String) {
    // Does nothing where the desktop API is unsupported, and runCatching discards any failure,
    // such as a malformed URI or no registered browser, so callers get no signal that the page did
    // not open.
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url)) }
}
