/*
 * Renders the downloads management screen from a DesktopDownloadsUi snapshot and turns each user
 * action into one of the caller's callbacks, so it changes no download state itself.
 * DesktopDownloadsScreen stacks, top to bottom, the storage lines, an optional stranded-files
 * prompt, the entitlement and message notices, then either an empty-state text or a lazy list of
 * DownloadRow cards, and last a row of buttons with an uninstall note. Removing one download or
 * all of them takes two taps, and that pending confirmation is held in remembered local state.
 * StrandedAsk and Notice draw tinted panels, each followed by a 12dp gap. All local state lives in
 * remember, so it is lost when its composable leaves composition.
 */
package com.calrolia.desktop.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.offline.DownloadState
import com.calrolia.tv.offline.OfflineDownload
import com.calrolia.tv.offline.formatBytes
import com.calrolia.tv.offline.rowStatus
import com.calrolia.tv.offline.seriesLine
import com.calrolia.tv.offline.storageSummary

/**
 * Downloads management, desktop edition: what is downloaded, how much space it takes, and
 * controls to pause, retry and remove the copies kept on this computer.
 */
@Composable
fun DesktopDownloadsScreen(
    ui: DesktopDownloadsUi,
    onPause: (String) -> Unit,
    onRetry: (OfflineDownload) -> Unit,
    onRemove: (String) -> Unit,
    onRemoveAll: () -> Unit,
    onOpenFolder: (() -> Unit)?,
    onDismissMessage: () -> Unit,
    onBack: () -> Unit,
    /**
     * The folder downloads are kept in, used to word the question about stranded files.
     * Null hides that question.
     */
    downloadFolderPath: String? = null,
    /**
     * Forgets files that no download answers for. Null hides the question about them.
     */
    onForgetStranded: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CalroliaColors.ink),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxSize()
                .widthIn(max = 980.dp)
                .padding(40.dp),
        ) {
            Text(
                text = "Downloads",
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 36.sp),
                color = CalroliaColors.onInk,
                modifier = Modifier.padding(bottom = 10.dp),
            )
            // The storage line: used, remaining and budget.
            Text(
                text = storageSummary(ui.usedBytes, ui.remainingBytes, ui.budgetBytes),
                style = MaterialTheme.typography.titleMedium,
                color = CalroliaColors.silver,
            )
            // The reserve is shown here, not edited.
            Text(
                text = "Calrolia always leaves ${formatBytes(ui.reserveBytes)} free on this computer.",
                style = MaterialTheme.typography.labelMedium,
                color = CalroliaColors.silverDim,
                modifier = Modifier.padding(top = 2.dp, bottom = 16.dp),
            )
            // What is kept, when there is a line to show for it.
            ui.keptLine?.let { kept ->
                Text(
                    text = kept,
                    style = MaterialTheme.typography.labelMedium,
                    color = CalroliaColors.silver,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
            }
            // The stranded-files question needs three things: a folder path, a forget callback,
            // and non-null text from strandedAsk for that folder. If any of them is null, the
            // screen shows nothing here.
            if (onForgetStranded != null && downloadFolderPath != null) {
                ui.strandedAsk(downloadFolderPath)?.let { ask ->
                    StrandedAsk(ask = ask, onForget = onForgetStranded)
                }
            }
            // This notice only informs. Rows below still render, and their Pause, Retry and Remove
            // buttons stay active.
            if (!ui.entitled) {
                Notice(
                    text = "New downloads are paused because this device is no longer unlocked. What you have already downloaded stays on this device and still plays.",
                    color = CalroliaColors.crimsonBright,
                )
            }
            // The OK button only calls onDismissMessage and does not hide anything locally. The
            // notice stays until the caller supplies a ui whose message is null.
            ui.message?.let { message ->
                Notice(
                    text = message,
                    color = CalroliaColors.onInk,
                    trailing = { TextButton(onClick = onDismissMessage) { Text("OK") } },
                )
            }
            // An empty list swaps the lazy list for guidance text. The Remove all control further
            // down is hidden too, because it checks the same list.
            if (ui.items.isEmpty()) {
                Text(
                    text = "Nothing yet. Open a film and press Download to keep a copy on this computer - it then plays with no connection at all.",
                    style = MaterialTheme.typography.titleMedium,
                    color = CalroliaColors.silver,
                    modifier = Modifier.padding(top = 20.dp),
                )
            } else {
                // weight(1f) gives the list only the height left over in the Column. That keeps
                // the button row and the uninstall note visible below it instead of being pushed
                // off-screen.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying rows by itemId lets each row's remembered remove confirmation stay
                    // with its own download when the list reorders. LazyColumn throws if two items
                    // share a key, so itemIds must be unique.
                    items(ui.items, key = { it.itemId }) { download ->
                        DownloadRow(
                            item = download,
                            onPause = onPause,
                            onRetry = onRetry,
                            onRemove = onRemove,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = onBack,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CalroliaColors.crimson,
                        contentColor = CalroliaColors.onAccent,
                    ),
                ) { Text("Back") }
                // The Open folder button appears only when the caller passes a callback. Passing
                // null hides it.
                if (onOpenFolder != null) {
                    TextButton(onClick = onOpenFolder) {
                        Text("Open folder", color = CalroliaColors.onInk)
                    }
                }
                // The confirming flag is remembered inside this branch. When the list becomes
                // empty, that state is dropped, so a later non-empty list starts again at the
                // plain Remove all button.
                if (ui.items.isNotEmpty()) {
                    var confirming by remember { mutableStateOf(false) }
                    if (!confirming) {
                        TextButton(onClick = { confirming = true }) {
                            Text("Remove all", color = CalroliaColors.silver)
                        }
                    } else {
                        // The flag is reset before onRemoveAll runs, so the row reverts even if
                        // the list does not empty. The label reads usedBytes at composition time:
                        // with 3 GB used, the button offers "Yes, remove" followed by formatBytes
                        // of that figure.
                        TextButton(onClick = { confirming = false; onRemoveAll() }) {
                            Text(
                                "Yes, remove " + formatBytes(ui.usedBytes),
                                color = CalroliaColors.crimsonBright,
                            )
                        }
                        // Declining simply returns to the single Remove all button, and no
                        // callback runs.
                        TextButton(onClick = { confirming = false }) { Text("No") }
                    }
                }
            }
            // Uninstalling leaves the downloaded files in place; say so.
            Text(
                text = "Uninstalling Calrolia leaves your downloads on this computer. Remove them here first if you want the space back.",
                style = MaterialTheme.typography.labelMedium,
                color = CalroliaColors.silverDim,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

/**
 * Draws one download as a card. The left column holds an optional series line, the name, a status
 * line and a progress bar. The right side holds the state-dependent action and a two-step remove,
 * and the card reports taps through the item's itemId or the item itself.
 */
@Composable
private fun DownloadRow(
    item: OfflineDownload,
    onPause: (String) -> Unit,
    onRetry: (OfflineDownload) -> Unit,
    onRemove: (String) -> Unit,
) {
    // A remove always asks to be confirmed with a second tap.
    var confirmingRemove by remember(item.itemId) { mutableStateOf(false) }
    // confirmingRemove is remembered with itemId as its key. If this row position is reused for a
    // different download, the pending "Yes, remove" resets rather than carrying over.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(CalroliaColors.surface)
            .border(1.dp, CalroliaColors.outline, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the width the buttons leave, so long names wrap
        // instead of pushing the buttons off the card.
        Column(modifier = Modifier.weight(1f)) {
            seriesLine(item)?.let { series ->
                Text(
                    text = series,
                    style = MaterialTheme.typography.labelMedium,
                    color = CalroliaColors.silverDim,
                )
                Spacer(modifier = Modifier.height(2.dp))
            }
            Text(
                text = item.name,
                style = MaterialTheme.typography.titleMedium,
                color = CalroliaColors.onInk,
            )
            // Status line for this copy.
            Text(
                text = rowStatus(item),
                style = MaterialTheme.typography.labelMedium,
                color = CalroliaColors.silver,
            )
            // Progress only while the copy is actually downloading and its fraction is known.
            val fraction = item.fraction
            // fraction is copied into a local val first, which lets the null check smart-cast it
            // to non-null for use inside the progress lambda. A queued or paused copy shows no bar
            // even when its fraction is known.
            if (item.state == DownloadState.RUNNING && fraction != null) {
                Spacer(modifier = Modifier.height(6.dp))
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.fillMaxWidth(),
                    color = CalroliaColors.crimson,
                    trackColor = CalroliaColors.surfaceVariant,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // RUNNING and QUEUED both offer Pause with the itemId. PAUSED and FAILED offer Retry
            // with the whole download. COMPLETE shows no action, leaving only Remove.
            when (item.state) {
                DownloadState.RUNNING, DownloadState.QUEUED ->
                    TextButton(onClick = { onPause(item.itemId) }) { Text("Pause") }
                DownloadState.PAUSED, DownloadState.FAILED ->
                    TextButton(onClick = { onRetry(item) }) { Text("Retry") }
                DownloadState.COMPLETE -> Unit
            }
            // Remove is offered in every state, including while the copy is still downloading.
            if (!confirmingRemove) {
                TextButton(onClick = { confirmingRemove = true }) {
                    Text("Remove", color = CalroliaColors.silver)
                }
            } else {
                // The flag is cleared before onRemove runs, so if the item survives the call, its
                // row shows plain Remove again.
                TextButton(onClick = { confirmingRemove = false; onRemove(item.itemId) }) {
                    Text("Yes, remove", color = CalroliaColors.crimsonBright)
                }
                TextButton(onClick = { confirmingRemove = false }) {
                    Text("No", color = CalroliaColors.silver)
                }
            }
        }
    }
}

/**
 * Asks whether to forget files that no download answers for.
 *
 * Dismissing hides it for this screen's visit only ([remember]); nothing is stored.
 */
@Composable
private fun StrandedAsk(ask: String, onForget: () -> Unit) {
    // dismissed is remembered without a key. Once set, the panel stays hidden for the rest of this
    // composition, even if the ask text changes.
    var dismissed by remember { mutableStateOf(false) }
    if (dismissed) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(CalroliaColors.surfaceVariant)
            .padding(16.dp),
    ) {
        Text(
            text = ask,
            style = MaterialTheme.typography.bodyMedium,
            color = CalroliaColors.onInk,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Forget them hides the panel at once and then calls onForget. The panel does not wait
            // for a new ui to drop the question.
            TextButton(onClick = { dismissed = true; onForget() }) {
                Text("Forget them", color = CalroliaColors.onInk)
            }
            TextButton(onClick = { dismissed = true }) {
                Text("Dismiss", color = CalroliaColors.silver)
            }
        }
    }
    // The early return also skips this spacer, so a dismissed panel leaves no gap behind.
    Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Draws a tinted panel with the text in the given colour and optional trailing content such as a
 * button below it. The spacer after the panel keeps successive notices 12dp apart.
 */
@Composable
private fun Notice(text: String, color: Color, trailing: (@Composable () -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(CalroliaColors.surfaceVariant)
            .padding(16.dp),
    ) {
        Text(text = text, style = MaterialTheme.typography.bodyMedium, color = color)
        trailing?.invoke()
    }
    Spacer(modifier = Modifier.height(12.dp))
}
