/*
 * Compose bodies for the stages of a remote-enable flow, each turning button taps into suspend
 * calls on a shared RemoteEnableController. Every body launches those calls in a coroutine scope
 * tied to its own composition. SignInBody also holds the typed email and code as local state.
 */
package com.calrolia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import kotlinx.coroutines.launch

@Composable
internal fun FailedBody(controller: RemoteEnableController) {
    // This scope is cancelled when the body leaves composition, so a controller call still running
    // at that point is cancelled too.
    val scope = rememberCoroutineScope()
    Button(onClick = { scope.launch { controller.enable() } }) {
        Text("Try again")
    }
}

@Composable
internal fun LiveBody(controller: RemoteEnableController) {
    val scope = rememberCoroutineScope()
    Button(onClick = { scope.launch { controller.mintPairingCode() } }) {
        Text("Pair another device")
    }
}

/**
 * Makes the same call as LiveBody; only the button label differs.
 */
@Composable
internal fun PairingCodeBody(controller: RemoteEnableController) {
    val scope = rememberCoroutineScope()
    Button(onClick = { scope.launch { controller.mintPairingCode() } }) {
        Text("New code")
    }
}

@Composable
internal fun PaywallBody(controller: RemoteEnableController) {
    val scope = rememberCoroutineScope()
    Column {
        Text("A subscription is required for remote access.")
        // Both buttons call enable, so the controller alone decides what each tap leads to.
        Button(onClick = { scope.launch { controller.enable() } }) {
            Text("Subscribe")
        }
        // Re-checks the account after a purchase made elsewhere.
        Button(onClick = { scope.launch { controller.enable() } }) {
            Text("I've subscribed")
        }
    }
}

@Composable
internal fun ReadyBody(controller: RemoteEnableController) {
    val scope = rememberCoroutineScope()
    Column {
        Button(onClick = { scope.launch { controller.enable() } }) {
            Text("Enable")
        }
        Button(onClick = { scope.launch { controller.mintPairingCode() } }) {
            Text("Pairing code")
        }
    }
}

@Composable
internal fun SignInBody(controller: RemoteEnableController, s: RemoteEnableState.SignIn) {
    val scope = rememberCoroutineScope()
    // The field is seeded from s.email only on first composition; with no remember key, a later
    // change to s.email does not reset it.
    var email by remember { mutableStateOf(s.email) }
    var code by remember { mutableStateOf("") }
    Column {
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") })
        // Sends to whatever is typed: if s.email is a@x and the field now reads b@x, this button
        // uses b@x.
        Button(onClick = { scope.launch { controller.sendCode(email) } }) {
            Text("Send code")
        }
        OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Code") })
        // Only the code is passed; the email goes no further than sendCode.
        Button(onClick = { scope.launch { controller.verifyCode(code) } }) {
            Text("Verify")
        }
        // Resends to the address the current code was sent to, not the edited field.
        Button(onClick = { scope.launch { controller.sendCode(s.email) } }) {
            Text("Resend code")
        }
    }
}
