/*
 * Shows the state of a ServerRescueController as one of several recovery panels and sends the
 * user's button presses back to that controller. ServerRescueCard collects controller.state and
 * calls onMount when it first enters composition. It then picks a panel for each RescueUi subtype.
 * The private helpers Headline, Body, Primary and AutostartOptIn give those panels shared text,
 * button and checkbox styling. The checkbox choice is held only inside this composable and reaches
 * the controller solely as the argument to startNow.
 */
package com.calrolia.desktop.rescue

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.launch

/**
 * The recovery surface. It is self-contained: it observes `controller.state`, holds the
 * "also start on login" choice itself, and calls [onRetryConnect] when the user continues
 * from the done state.
 *
 * Drawn as a 560dp-wide rounded surface with a 1dp outline, crimson primary buttons and
 * 24dp content padding.
 */
@Composable
fun ServerRescueCard(
    controller: ServerRescueController,
    onRetryConnect: () -> Unit,
    /** Optional; when set, the wrong-server state offers a way to connect to another server. */
    onChangeServer: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // This scope is cancelled when the card leaves composition, and it lets the wrong-server Try
    // again button rerun onMount inside a coroutine, as the LaunchedEffect does.
    val scope = rememberCoroutineScope()
    // collectAsState with no initial value reads the flow's current value, and each new value
    // recomposes the card.
    val state by controller.state.collectAsState()

    // Let the controller assess the situation each time this card enters composition.
    LaunchedEffect(Unit) { controller.onMount() }

    // User's start-on-login opt-in, passed along when starting.
    var autostart by remember { mutableStateOf(false) }

    // Copying the delegated state into a local val lets the when below smart-cast ui to each
    // subtype; a delegated property cannot be smart-cast.
    val ui = state
    // The return comes after LaunchedEffect and remember, so onMount still fires while the card is
    // hidden and the autostart choice is kept through a Hidden phase.
    if (ui is RescueUi.Hidden) return // nothing to show

    // fillMaxWidth then widthIn caps the card: in an 800dp parent it is 560dp wide, in a 400dp
    // parent 400dp. Background and border share the 14dp shape so the outline follows the corners,
    // and the padding comes last so it sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 560.dp)
            .background(CalroliaColors.surface, RoundedCornerShape(14.dp))
            .border(1.dp, CalroliaColors.outline, RoundedCornerShape(14.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (ui) {
            // This branch is never taken, because of the early return above.
            RescueUi.Hidden -> Unit

            RescueUi.Checking -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = CalroliaColors.crimson)
                Spacer(Modifier.size(12.dp))
                Body("Checking this PC...")
            }

            is RescueUi.Offer -> {
                Headline(ui.headline)
                Spacer(Modifier.height(8.dp))
                Body(ui.body)
                // The checkbox appears only when the Offer supplies a label; without it, startNow
                // still receives autostart, which is false unless an earlier panel set it.
                ui.autostartLabel?.let { label ->
                    Spacer(Modifier.height(16.dp))
                    AutostartOptIn(
                        checked = autostart,
                        onCheckedChange = { autostart = it },
                        label = label,
                        note = ui.autostartNote,
                    )
                }
                Spacer(Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Ticking the box and then pressing the action calls startNow(true); Not now
                    // only calls dismiss.
                    Primary(ui.actionLabel) { controller.startNow(autostart) }
                    TextButton(onClick = { controller.dismiss() }) { Text("Not now") }
                }
            }

            // Information only: it carries no action.
            is RescueUi.Note -> {
                Headline(ui.headline)
                Spacer(Modifier.height(8.dp))
                Body(ui.body)
            }

            is RescueUi.Working -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = CalroliaColors.crimson)
                Spacer(Modifier.size(12.dp))
                Body(ui.body)
            }

            is RescueUi.Done -> {
                Headline(ui.headline)
                Spacer(Modifier.height(8.dp))
                Body(ui.body)
                // The optional note is drawn in the dimmer silverDim colour, 10dp below the body.
                ui.note?.let { note ->
                    Spacer(Modifier.height(10.dp))
                    Body(note, color = CalroliaColors.silverDim)
                }
                Spacer(Modifier.height(20.dp))
                // dismiss is called before onRetryConnect, so the controller is told to close the
                // card before the caller retries the connection.
                Primary("Continue") {
                    controller.dismiss()
                    onRetryConnect()
                }
            }

            is RescueUi.Problem -> {
                Headline(ui.headline)
                Spacer(Modifier.height(8.dp))
                Body(ui.body)
                ui.note?.let { note ->
                    Spacer(Modifier.height(10.dp))
                    Body(note, color = CalroliaColors.silverDim)
                }
                // The action is shown only when the Problem has a label; it reuses startNow with
                // the same autostart value, which carries over from an earlier Offer because the
                // variable is shared across states.
                ui.actionLabel?.let { action ->
                    Spacer(Modifier.height(20.dp))
                    Primary(action) { controller.startNow(autostart) }
                }
            }

            is RescueUi.WrongServer -> {
                // This headline uses crimsonBright instead of the default onInk to mark the
                // mismatch.
                Headline(ui.headline, color = CalroliaColors.crimsonBright)
                Spacer(Modifier.height(8.dp))
                Body(ui.body)
                Spacer(Modifier.height(20.dp))
                // Try again reruns the same onMount assessment that the card makes when it enters
                // composition.
                Primary("Try again") { scope.launch { controller.onMount() } }
                // Without an onChangeServer callback, the adoptNote and the change-server button
                // are left out and only Try again remains.
                if (onChangeServer != null) {
                    Spacer(Modifier.height(14.dp))
                    Body(ui.adoptNote, color = CalroliaColors.silverDim)
                    Spacer(Modifier.height(6.dp))
                    TextButton(onClick = {
                        controller.dismiss()
                        onChangeServer()
                    }) { Text("Connect to an existing server") }
                }
            }
        }
    }
}

/**
 * Draws panel titles at 18sp SemiBold, in onInk unless a colour is passed.
 */
@Composable
private fun Headline(text: String, color: Color = CalroliaColors.onInk) {
    Text(
        text = text,
        color = color,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Draws panel text at 14sp in onSurfaceVar; notes pass silverDim instead.
 */
@Composable
private fun Body(text: String, color: Color = CalroliaColors.onSurfaceVar) {
    Text(text = text, color = color, fontSize = 14.sp)
}

/**
 * Draws a filled button with a crimson container, onAccent text and 10dp corners, used for each
 * main action.
 */
@Composable
private fun Primary(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CalroliaColors.crimson,
            contentColor = CalroliaColors.onAccent,
        ),
    ) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun AutostartOptIn(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    note: String?,
) {
    Column {
        // Making the whole row clickable lets a tap on the label toggle the choice by inverting
        // checked; the Checkbox passes its new value straight to the same callback.
        Row(
            modifier = Modifier.clickable { onCheckedChange(!checked) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = CheckboxDefaults.colors(
                    checkedColor = CalroliaColors.crimson,
                    uncheckedColor = CalroliaColors.outline,
                    checkmarkColor = CalroliaColors.onAccent,
                ),
            )
            Spacer(Modifier.size(4.dp))
            Text(text = label, color = CalroliaColors.onInk, fontSize = 14.sp)
        }
        // A null note adds nothing below the row.
        if (note != null) {
            Spacer(Modifier.height(2.dp))
            // The 48dp start padding indents the note so it sits to the right of the checkbox, at
            // 12sp in silverDim.
            Text(
                text = note,
                color = CalroliaColors.silverDim,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 48.dp),
            )
        }
    }
}
