package com.calrolia.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.desktop.remote.SignInStage
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SignInBody(
    s: RemoteEnableState.SignIn,
    scope: CoroutineScope,
    controller: RemoteEnableController,
) {
    if (s.stage == SignInStage.Email) {
        // Seeded from s.email only on first composition, so later state updates never overwrite
        // what the user is typing.
        var email by remember { mutableStateOf(s.email) }
        Field(email, { email = it }, label = "Email", keyboard = KeyboardType.Email)
        Spacer(16)
        // Disabled while busy, so repeated taps can't launch overlapping submissions.
        Primary("Send code", enabled = !s.busy) { scope.launch { controller.submitEmail(email) } }
    } else {
        // Starts empty and exists only in this branch, so leaving the code stage drops any partial
        // entry.
        var code by remember { mutableStateOf("") }
        Field(code, { code = it }, label = "Code", keyboard = KeyboardType.Number)
        Spacer(16)
        Primary("Verify", enabled = !s.busy) { scope.launch { controller.submitCode(code) } }
        Spacer(8)
        // Resends to the address held in state; this stage has no editable email field.
        TextButton(onClick = { scope.launch { controller.submitEmail(s.email) } }) {
            Text("Send a new code", color = CalroliaColors.flameAmber)
        }
    }
    // A message and an error can both show, with the error below.
    s.message?.let { Spacer(12); Note(it, CalroliaColors.onSurfaceVar) }
    s.error?.let { Spacer(12); Note(it, CalroliaColors.crimsonBright) }
}

@Composable
private fun TailscaleLoginBody(url: String) {
    // Open it automatically once; the button below opens it again on demand.
    LaunchedEffect(url) { openInBrowser(url) }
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
