/*
 * Shows a full-screen form where the user types a pairing code and passes it to
 * RemoteJoinController. Only the typed code is held locally. The busy, paired and message values
 * come from the controller's collected state and decide which controls are enabled, whether the
 * spinner shows, what status text appears and when navigation happens. Cancel resets the
 * controller before calling onBack, and a paired state triggers onPaired through an effect keyed
 * on that flag.
 */
package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.remote.RemoteJoinController
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.launch

/**
 * "Pair with a code" — enter the code a server shows under *Settings → Watch
 * from anywhere → "Pair a phone or device"* and this machine is paired to that
 * server through [RemoteJoinController].
 *
 * Keyboard focus is placed on the code field on first composition.
 *
 * The submit happens on the Go action or the Pair button.
 */
@Composable
fun DesktopPairScreen(
    controller: RemoteJoinController,
    onPaired: () -> Unit,
    onBack: () -> Unit,
) {
    // Collecting the controller's state recomposes the screen whenever busy, paired or message
    // changes, and every enabled flag and status line below reads from this one snapshot.
    val state by controller.state.collectAsState()
    // The typed code survives recomposition and is passed to pair exactly as typed, with no
    // trimming or case change here.
    var code by remember { mutableStateOf("") }
    // This scope is cancelled when the screen leaves composition, and the coroutine running pair
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    // It is remembered so the same requester stays attached to the text field across
    // recompositions.
    val focus = remember { FocusRequester() }

    // Keyed on Unit, this runs once when the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        try {
            focus.requestFocus()
        } catch (_: Throwable) {
            // Focus request can fail; the screen stays usable without it.
        }
    }

    // Hand off to the caller once pairing succeeds.
    LaunchedEffect(state.paired) {
        // The effect reruns only when paired changes, so a flip from false to true calls onPaired
        // once. A state that is already paired calls it on first composition.
        if (state.paired) onPaired()
    }

    // This reads state.busy at the moment of the call, so a press during a running pairing
    // launches nothing. An empty code is not filtered out and still reaches pair.
    fun submit() {
        if (!state.busy) scope.launch { controller.pair(code) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CalroliaColors.ink),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column is centered in the Box and capped at 640 dp. Because the padding is applied
        // inside that cap, the content itself is at most 544 dp wide (640 minus 2 × 48).
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 640.dp)
                .padding(horizontal = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Pair with a code",
                color = CalroliaColors.onInk,
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 40.sp),
                modifier = Modifier.padding(bottom = 12.dp),
            )
            Text(
                text = "Already set Calrolia up on your TV, computer, or phone? Open " +
                    "Settings there, choose \"Watch from anywhere\", and read the code " +
                    "it shows under \"Pair a phone or device\". Enter it here to watch " +
                    "away from home - no server setup needed on this machine.",
                color = CalroliaColors.silver,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
            )

            // The field is disabled while busy, so the code cannot change during a running pair
            // call. singleLine stops Enter from inserting a newline, which leaves the Go action
            // free to submit.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                enabled = !state.busy,
                singleLine = true,
                label = { Text("Pairing code") },
                placeholder = { Text("e.g. 7K2B9XQ4") },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { submit() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = CalroliaColors.onInk,
                    unfocusedTextColor = CalroliaColors.onInk,
                    cursorColor = CalroliaColors.crimsonBright,
                    focusedBorderColor = CalroliaColors.crimsonBright,
                    unfocusedBorderColor = CalroliaColors.outline,
                    focusedLabelColor = CalroliaColors.crimsonBright,
                    unfocusedLabelColor = CalroliaColors.silver,
                ),
            )

            Spacer(modifier = Modifier.height(20.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = { submit() },
                    enabled = !state.busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CalroliaColors.crimson,
                        contentColor = CalroliaColors.onAccent,
                    ),
                ) { Text("Pair") }
                // Cancel stays enabled even while busy. It calls reset on the controller first and
                // only then navigates back.
                TextButton(onClick = {
                    controller.reset()
                    onBack()
                }) { Text("Cancel") }
                // The spinner shows only while busy. The spacer is its own row item, so the gap
                // between Cancel and the spinner is 12 + 4 + 12 = 28 dp.
                if (state.busy) {
                    Spacer(modifier = Modifier.size(4.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = CalroliaColors.crimsonBright,
                    )
                }
            }

            // The message is copied into a local val so the null check smart-casts. A null message
            // shows nothing, and the text turns crimson once paired and is silver otherwise.
            val message = state.message
            if (message != null) {
                Spacer(modifier = Modifier.height(18.dp))
                Text(
                    text = message,
                    color = if (state.paired) CalroliaColors.crimsonBright else CalroliaColors.silver,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}
