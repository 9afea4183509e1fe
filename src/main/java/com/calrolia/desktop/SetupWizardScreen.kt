/*
 * Holds the wizard's state in one composable and switches between three step views on the step
 * value; the two helper composables own only their own loading state and report back through
 * callbacks. The typed address, user name, password and sign-in message live at the top, so they
 * survive moving between steps. Each helper's own state is lost when it leaves composition, so
 * returning to a step searches again or reloads. Setting the migrating flag replaces the whole
 * wizard column with the detour until the detour hands control back.
 */
package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.model.Library
import com.calrolia.tv.setup.MigrateDetourState
import com.calrolia.tv.source.DiscoveredServer
import kotlinx.coroutines.launch

/** The wizard's steps, in order. */
private enum class WizardStep { Server, SignIn, Libraries }

/**
 * First-run setup: find the server ([detectServers], or an address typed in), sign in to it with a
 * user name and password ([signIn]), then choose the libraries that may be watched away from home
 * ([loadSetupLibraries], [saveLibraries]) and finish with [onDone]. Before choosing, the migrate detour can bring
 * libraries and watch history over from Plex to the server just signed in to; Esc walks it back.
 * [iAlreadyHaveARemote] leaves the wizard for pairing with a code instead.
 */
@Composable
fun SetupWizardScreen(
    initialServerUrl: String?,
    detectServers: suspend () -> List<DiscoveredServer>,
    iAlreadyHaveARemote: () -> Unit,
    signIn: suspend (address: String, user: String, password: String) -> Boolean,
    loadSetupLibraries: suspend () -> Result<List<Library>>,
    saveLibraries: suspend (Set<String>) -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The wizard state is remembered while this composable stays in composition; the address
    // starts as initialServerUrl, or empty when that is null.
    var step by remember { mutableStateOf(WizardStep.Server) }
    var address by remember { mutableStateOf(initialServerUrl.orEmpty()) }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The detour state is remembered here, not inside the detour box, so it outlives leaving and
    // re-entering the detour.
    val detour = remember { MigrateDetourState() }
    var migrating by remember { mutableStateOf(false) }

    // The detour scrolls on its own, so it stands in place of the wizard's column; it keeps the focus so Esc reaches it.
    val detourFocus = remember { FocusRequester() }
    // Only an Esc key-down is consumed, and other keys pass on; when detour.onBack() returns
    // false, the detour closes. If focus leaves while the detour is open, it is requested back so
    // Esc keeps arriving here.
    if (migrating) Box(
        Modifier.fillMaxSize().background(CalroliaColors.ink).onPreviewKeyEvent { e ->
            (e.type == KeyEventType.KeyDown && e.key == Key.Escape).also { if (it && !detour.onBack()) migrating = false }
        }.focusRequester(detourFocus).onFocusChanged { if (!it.hasFocus && migrating) detourFocus.requestFocus() }.focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // This runs each time the detour box enters composition, so focus is taken again on every
        // visit.
        LaunchedEffect(Unit) { detourFocus.requestFocus() }
        migrateFromPlexContent(detour) { migrating = false }
    } else Box(Modifier.fillMaxSize().background(CalroliaColors.ink), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth().padding(32.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Set up Calrolia", style = MaterialTheme.typography.headlineMedium, color = CalroliaColors.onInk)
            // A step's composable leaves composition when the step changes, so going Back to
            // Server runs server detection again.
            when (step) {
                // Typing or choosing an address also clears any old sign-in message.
                WizardStep.Server -> ServerStep(
                    address = address,
                    onAddressChange = { address = it; message = null },
                    detectServers = detectServers,
                    onContinue = { step = WizardStep.SignIn },
                    iAlreadyHaveARemote = iAlreadyHaveARemote,
                )
                WizardStep.SignIn -> {
                    Text("Sign in to $address", style = MaterialTheme.typography.titleMedium, color = CalroliaColors.onInk)
                    OutlinedTextField(
                        value = user,
                        onValueChange = { user = it; message = null },
                        label = { Text("User name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it; message = null },
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Sign-in needs a non-blank user name but allows an empty password.
                        // Setting busy disables the button, so a second click does not start
                        // another attempt.
                        Button(
                            enabled = !busy && user.isNotBlank(),
                            onClick = {
                                busy = true
                                message = null
                                scope.launch {
                                    // The coroutine runs in this screen's scope, so it is
                                    // cancelled if the screen leaves composition.
                                    if (signIn(address, user, password)) {
                                        step = WizardStep.Libraries
                                    } else {
                                        message = "Couldn't sign in. Check the server address, your user name and your password."
                                    }
                                    // busy is cleared on both success and refusal, so the buttons
                                    // come back either way.
                                    busy = false
                                }
                            },
                        ) { Text("Sign in") }
                        // Going back keeps the user name and password, which live in the parent
                        // state.
                        OutlinedButton(enabled = !busy, onClick = { step = WizardStep.Server }) { Text("Back") }
                        if (busy) CircularProgressIndicator()
                    }
                }
                // Opening the detour removes LibrariesStep from composition, so on return its list
                // reloads and every library starts ticked again.
                WizardStep.Libraries -> {
                    LibrariesStep(loadSetupLibraries, saveLibraries, onDone)
                    TextButton(onClick = { migrating = true }) { Text("Moving from Plex? Bring its libraries and watch history") }
                }
            }
            // Only a refused sign-in sets this message, and any edit to the address or credentials
            // clears it.
            message?.let { Text(it, color = CalroliaColors.crimsonBright) }
        }
    }
}

/** Servers found on this network, or an address typed in. */
@Composable
private fun ServerStep(
    address: String,
    onAddressChange: (String) -> Unit,
    detectServers: suspend () -> List<DiscoveredServer>,
    onContinue: () -> Unit,
    iAlreadyHaveARemote: () -> Unit,
) {
    // Null while the search runs.
    var found by remember { mutableStateOf<List<DiscoveredServer>?>(null) }
    LaunchedEffect(Unit) {
        // Any failure of detection becomes an empty list, which shows the no-server text rather
        // than an error.
        found = runCatching { detectServers() }.getOrDefault(emptyList())
    }
    Text("Choose your server", style = MaterialTheme.typography.titleMedium, color = CalroliaColors.onInk)
    when (val servers = found) {
        null -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator()
            Text("Looking for servers on your network...", color = CalroliaColors.onSurfaceVar)
        }
        else -> {
            // The address field below stays available, so an address can still be typed when
            // nothing answered.
            if (servers.isEmpty()) Text("No server answered on this network. Type its address below.", color = CalroliaColors.onSurfaceVar)
            // Clicking a found server fills the address and moves straight to sign-in, without
            // pressing Continue.
            servers.forEach { server ->
                Row(
                    Modifier.fillMaxWidth()
                        .background(CalroliaColors.surface)
                        .clickable { onAddressChange(server.address); onContinue() }
                        .padding(16.dp),
                ) {
                    Column {
                        Text(server.name, color = CalroliaColors.onInk, style = MaterialTheme.typography.titleSmall)
                        Text(server.address, color = CalroliaColors.onSurfaceVar)
                    }
                }
            }
        }
    }
    OutlinedTextField(
        value = address,
        onValueChange = onAddressChange,
        label = { Text("Server address") },
        placeholder = { Text("192.168.1.20 or http://myserver:8096") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Continue only checks that the address is not blank; its form is not checked here.
        Button(enabled = address.isNotBlank(), onClick = onContinue) { Text("Continue") }
        TextButton(onClick = iAlreadyHaveARemote) { Text("I already have a remote") }
    }
}

/** The libraries to offer away from home; all are ticked to start with. */
@Composable
private fun LibrariesStep(
    loadSetupLibraries: suspend () -> Result<List<Library>>,
    saveLibraries: suspend (Set<String>) -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // attempt keys the loading effect, so incrementing it from Try again restarts the load.
    var attempt by remember { mutableStateOf(0) }
    // Null while the list loads.
    var loaded by remember { mutableStateOf<Result<List<Library>>?>(null) }
    var chosen by remember { mutableStateOf<Set<String>>(emptySet()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // loaded is cleared first so the spinner shows during a retry. chosen is set before loaded, so
    // the list never appears with stale ticks; for libraries with ids a and b, chosen starts as
    // {a, b}. A failed load leaves chosen empty.
    LaunchedEffect(attempt) {
        loaded = null
        val result = loadSetupLibraries()
        chosen = result.getOrNull().orEmpty().map { it.id }.toSet()
        loaded = result
    }
    Text("Which libraries can be watched away from home?", style = MaterialTheme.typography.titleMedium, color = CalroliaColors.onInk)
    val result = loaded
    when {
        result == null -> CircularProgressIndicator()
        // The exception's own message is shown when it has one, otherwise the fallback text.
        result.isFailure -> {
            Text(result.exceptionOrNull()?.message ?: "Could not load your libraries.", color = CalroliaColors.crimsonBright)
            Button(onClick = { attempt++ }) { Text("Try again") }
        }
        else -> {
            val libraries = result.getOrThrow()
            if (libraries.isEmpty()) Text("Your server has no libraries yet.", color = CalroliaColors.onSurfaceVar)
            libraries.forEach { library ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Clicking anywhere on the row toggles membership: with chosen {a, b},
                        // clicking a gives {b}, and clicking it again gives {a, b}.
                        chosen = if (library.id in chosen) chosen - library.id else chosen + library.id
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox sets the state it reports rather than toggling, so it agrees
                    // with the row's toggle.
                    Checkbox(
                        checked = library.id in chosen,
                        onCheckedChange = { on -> chosen = if (on) chosen + library.id else chosen - library.id },
                    )
                    Text(library.name, color = CalroliaColors.onInk)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Finish is not disabled when nothing is ticked, so an empty set can be saved.
                Button(
                    enabled = !saving,
                    onClick = {
                        saving = true
                        error = null
                        scope.launch {
                            // onDone runs only when saving succeeds. A failure stays on this step
                            // with its message.
                            runCatching { saveLibraries(chosen) }
                                .onSuccess { onDone() }
                                .onFailure { error = "Couldn't save your choice: ${it.message ?: "try again"}" }
                            // saving is cleared after either outcome, so Finish can be pressed
                            // again after a failure.
                            saving = false
                        }
                    },
                ) { Text("Finish") }
                if (saving) CircularProgressIndicator()
            }
            // The save error is cleared at the start of the next Finish press.
            error?.let { Text(it, color = CalroliaColors.crimsonBright) }
        }
    }
}
