package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.desktop.purchased.ImportPurchases
import com.calrolia.desktop.purchased.PurchaseFileDialogs
import com.calrolia.desktop.purchased.PurchasedCatalogServer
import com.calrolia.desktop.purchased.keepDraftEdited
import com.calrolia.desktop.purchased.publishCurrent
import com.calrolia.desktop.purchased.saveCopyTo
import com.calrolia.desktop.purchased.scanPicked
import com.calrolia.desktop.purchased.sendToServer
import com.calrolia.desktop.purchased.unpublishCurrent
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.purchased.ingest.PurchasedImport
import kotlinx.coroutines.launch

/**
 * Purchased titles: read a store's export (Google Takeout, Amazon orders), answer the titles that need
 * a person, then share the list with the TVs at home, save a copy, or send it to the server.
 */
@Composable
fun ImportPurchasesScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Answers kept from an earlier visit come back with the draft.
    val state = remember { mutableStateOf(ImportPurchases.State(choices = ImportPurchases.draftOnDisk())) }
    var serverLine by remember { mutableStateOf<String?>(null) }
    var shared by remember { mutableStateOf(ImportPurchases.sharedOnDisk() != null) }
    var shareLine by remember { mutableStateOf<String?>(if (shared) "Your TVs at home can see the list." else null) }
    val current = state.value
    val summary = ImportPurchases.summary(current)

    // Applies one answer and keeps it in the draft, so it survives leaving the screen.
    fun answer(next: ImportPurchases.State) {
        state.value = next
        scope.launch { runCatching { keepDraftEdited(next) } }
    }

    fun shareStatus(): String = when (val status = deps.purchasedServe.refresh()) {
        is PurchasedCatalogServer.ServeStatus.Serving -> "Your TVs at home can now see the list."
        is PurchasedCatalogServer.ServeStatus.Blocked -> status.why
        else -> "The list is no longer shared."
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Purchased titles", style = MaterialTheme.typography.headlineMedium, color = CalroliaColors.onInk)
            if (current.busy) CircularProgressIndicator()
        }
        Text(
            "Choose the export a store gave you (Google Takeout or Amazon orders). Calrolia lists the films and shows you bought.",
            color = CalroliaColors.onSurfaceVar,
        )
        Button(onClick = {
            val picked = PurchaseFileDialogs.pickExport() ?: return@Button
            scope.launch { state.value = scanPicked(picked, state) }
        }) { Text("Choose an export") }
        current.found.forEach { Text(it, color = CalroliaColors.onInk) }
        current.notes.forEach { Text(it, color = CalroliaColors.onSurfaceVar) }
        current.error?.let { Text(it, color = CalroliaColors.crimsonBright) }

        if (current.plan != null) {
            Text(
                "Ready: ${summary.readyMovies} films and ${summary.readyShows} shows. " +
                    "${summary.needsYou} need you. ${summary.leftOut} left out.",
                color = CalroliaColors.onInk,
                style = MaterialTheme.typography.titleMedium,
            )
            val pending = ImportPurchases.pending(current)
            if (pending.isNotEmpty()) {
                if (current.askingToIncludeAll) {
                    Text(ImportPurchases.includeAllQuestion(current), color = CalroliaColors.onInk)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(onClick = { answer(ImportPurchases.includeAllConfirmed(current)) }) {
                            Text(ImportPurchases.includeAllConfirmLabel(current))
                        }
                        TextButton(onClick = { state.value = ImportPurchases.cancelIncludeAll(current) }) { Text("Cancel") }
                    }
                } else {
                    OutlinedButton(onClick = { state.value = ImportPurchases.askToIncludeAll(current) }) { Text("Include them all") }
                }
            }
            // Titles still waiting first, then every other one, so any answer, title or kind can be changed.
            val included = PurchasedImport.resolve(current.plan, current.choices).filter { it.included }.map { it.key }.toSet()
            (pending + current.plan.candidates.filterNot { it in pending }).forEach { candidate ->
                CandidateRow(
                    current, candidate, waiting = candidate in pending, included = candidate.key in included,
                    onRule = { include -> answer(ImportPurchases.rule(current, candidate.key, include)) },
                    onRetitle = { title -> answer(ImportPurchases.retitle(current, candidate.key, title)) },
                    onKind = { kind -> answer(ImportPurchases.setKind(current, candidate.key, kind)) },
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(enabled = summary.ready > 0, onClick = {
                    scope.launch {
                        state.value = publishCurrent(state)
                        if (state.value.error == null) {
                            shared = true
                            shareLine = shareStatus()
                        }
                    }
                }) { Text("Share with your TVs") }
                OutlinedButton(enabled = summary.ready > 0, onClick = {
                    val target = PurchaseFileDialogs.pickDestination(ImportPurchases.defaultTarget()) ?: return@OutlinedButton
                    scope.launch { state.value = saveCopyTo(target, state) }
                }) { Text("Save a copy") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(enabled = summary.ready > 0, onClick = {
                    scope.launch { serverLine = sendToServer(::importPurchasedCatalog, false, ImportPurchases.catalogJsonFor(state.value)).message }
                }) { Text("Check with your server") }
                OutlinedButton(enabled = summary.ready > 0, onClick = {
                    scope.launch { serverLine = sendToServer(::importPurchasedCatalog, true, ImportPurchases.catalogJsonFor(state.value)).message }
                }) { Text("Send to your server") }
            }
        }
        current.savedTo?.let { Text("Saved to ${it.absolutePath}.", color = CalroliaColors.onSurfaceVar) }
        shareLine?.let { Text(it, color = CalroliaColors.onSurfaceVar) }
        if (shared) {
            TextButton(onClick = {
                scope.launch {
                    state.value = unpublishCurrent(state)
                    shared = false
                    shareLine = shareStatus()
                }
            }) { Text("Stop sharing") }
        }
        serverLine?.let { Text(it, color = CalroliaColors.flameAmber) }
    }
}

@Composable
private fun CandidateRow(
    state: ImportPurchases.State,
    candidate: PurchasedImport.Candidate,
    waiting: Boolean,
    included: Boolean,
    onRule: (Boolean) -> Unit,
    onRetitle: (String) -> Unit,
    onKind: (String) -> Unit,
) {
    Row(
        modifier = Modifier.widthIn(max = 900.dp).fillMaxWidth()
            .background(CalroliaColors.surface, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // What is typed stays as typed; a blank title goes back to the store's own.
            var typed by remember(candidate.key) { mutableStateOf(ImportPurchases.titleOf(state, candidate)) }
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = it; onRetitle(it) },
                label = { Text("Title") },
                singleLine = true,
            )
            Text(candidate.note, color = CalroliaColors.onSurfaceVar)
        }
        val kind = ImportPurchases.kindOf(state, candidate)
        FilterChip(selected = kind == "movie", onClick = { onKind("movie") }, label = { Text("Film") })
        FilterChip(selected = kind == "show", onClick = { onKind("show") }, label = { Text("Show") })
        // What the saved list will do; a title still waiting for an answer has neither.
        FilterChip(selected = included, onClick = { onRule(true) }, label = { Text("Include") })
        FilterChip(selected = !included && !waiting, onClick = { onRule(false) }, label = { Text("Leave out") })
    }
}
