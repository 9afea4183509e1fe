/*
 * Draws a profile picker from a remembered ProfileFlow, whose rows, asking, line, name and
 * switched values decide what appears. On entry it calls openOrRefreshProfile for the owner. A
 * tile tap launches pickMember, the secret box launches submitSecret, and Add launches submitAdd,
 * each in the composition's coroutine scope. Only the typed secret is held locally, while the new
 * profile's name lives in the flow. Once flow.switched reads true, onSwitched receives that same
 * flow.
 */
package com.calrolia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.members.ProfileFlow
import kotlinx.coroutines.launch

/**
 * "Who's watching": the household's profiles as tiles. A free profile switches at once, a locked
 * one asks for its PIN or password first; a new profile can be made from a name. Once the app has
 * switched, [onSwitched] takes over.
 */
@Composable
fun ProfilesScreen(onBack: () -> Unit, onSwitched: suspend (ProfileFlow) -> Unit) {
    // Remembered so recompositions reuse one flow; every effect and handler below shares it.
    val flow = remember { ProfileFlow(deps.memberDoor, deps.memberSwitch) }
    val scope = rememberCoroutineScope()
    var secret by remember { mutableStateOf("") }
    // Keyed on the remembered flow, so this runs once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(flow) { openOrRefreshProfile(forOwner = true, flow = flow) }
    // Keying on switched restarts the effect whenever that value changes, and the guard calls
    // onSwitched only for true.
    LaunchedEffect(flow.switched) {
        if (flow.switched) onSwitched(flow)
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Who's watching?", style = MaterialTheme.typography.headlineMedium, color = CalroliaColors.onInk)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            flow.rows.forEach { row ->
                val name = row.name ?: "Profile"
                // takeIf yields null when its test fails and listOfNotNull drops it, so a locked
                // row with no name reads "Profile (locked)".
                val label = listOfNotNull(name, "(you)".takeIf { row.isYou }, "(locked)".takeIf { row.locked }).joinToString(" ")
                // These coroutines belong to the composition's scope and are cancelled if the
                // screen leaves it.
                Button(onClick = { scope.launch { pickMember(flow, row) } }) { Text(label) }
            }
        }
        flow.asking?.let { row ->
            Text("Enter the PIN or password for ${row.name ?: "this profile"}", color = CalroliaColors.onInk)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    secret, { secret = it }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(240.dp),
                )
                // The secret is copied before the field is cleared, so the box empties at once
                // while submitSecret still gets the typed value.
                Button(enabled = secret.isNotEmpty(), onClick = {
                    val typed = secret
                    secret = ""
                    scope.launch { submitSecret(flow, typed) }
                }) { Text("Switch") }
            }
        }
        flow.line?.let { Text(it, color = CalroliaColors.flameAmber, style = MaterialTheme.typography.bodyLarge) }
        Text("Add a profile", style = MaterialTheme.typography.titleLarge, color = CalroliaColors.onInk)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(flow.name, flow::typeName, label = { Text("Name") }, singleLine = true, modifier = Modifier.width(240.dp))
            // isNotBlank keeps Add disabled for a name of only spaces.
            OutlinedButton(enabled = flow.name.isNotBlank(), onClick = { scope.launch { submitAdd(flow) } }) { Text("Add") }
        }
    }
}
