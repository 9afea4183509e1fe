/*
 * Shows a title's detail page and reports every choice back through its callbacks, holding no
 * state of its own beyond a focus handle. DetailScreen picks among error, spinner and body, then
 * moves focus to the first action once something loads. DetailBody lays out the facts line, one
 * primary action chosen by the title's kind, the secondary buttons, the overview and the child
 * list.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.purchased.PurchasedTitle

/**
 * A title's detail page: play or resume, its children, watched state, reading, downloading and a
 * purchased title's store. While [detail] loads it shows a spinner; a [loadError] shows one line with Try again.
 */
@Composable
fun DetailScreen(
    detail: MediaDetail?,
    children: List<MediaCard>,
    onPlay: (startMs: Long) -> Unit,
    onOpenChild: (MediaCard) -> Unit,
    onBack: () -> Unit,
    onMarkWatched: (watched: Boolean) -> Unit,
    onMarkUnwatched: () -> Unit,
    onRead: (startPageIndex: Int) -> Unit,
    downloadAction: (() -> Unit)?,
    downloadUi: DownloadButtonUi?,
    onWatchPurchased: ((PurchasedTitle) -> Unit)?,
    actionNote: String?,
    loadError: String?,
    onRetry: () -> Unit,
) {
    // One requester is shared by Try again and the body's primary button, so focus lands on
    // whichever of them is on screen.
    val firstAction = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        when {
            // The error branch is checked before the null test, so an error shows even when an
            // older detail is still present.
            loadError != null -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(loadError, color = MaterialTheme.colorScheme.onBackground)
                Button(onClick = onRetry, modifier = Modifier.focusRequester(firstAction)) { Text("Try again") }
            }
            detail == null -> Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> DetailBody(
                detail, children, firstAction, onPlay, onOpenChild, onMarkWatched, onMarkUnwatched, onRead,
                downloadAction, downloadUi, onWatchPurchased, actionNote,
            )
        }
    }
    // The keys restart the effect when detail first arrives or the error changes, not on each new
    // detail object. requestFocus throws when no composable holds the requester, as with a folder
    // or an unplayable title, so runCatching swallows that case.
    LaunchedEffect(detail != null, loadError) {
        if (detail != null || loadError != null) runCatching { firstAction.requestFocus() }
    }
}

/**
 * Builds the body as a LazyColumn: one item for the title and facts, one for the action row, an
 * optional overview, then one row per child.
 */
@Composable
private fun DetailBody(
    detail: MediaDetail,
    children: List<MediaCard>,
    firstAction: FocusRequester,
    onPlay: (Long) -> Unit,
    onOpenChild: (MediaCard) -> Unit,
    onMarkWatched: (Boolean) -> Unit,
    onMarkUnwatched: () -> Unit,
    onRead: (Int) -> Unit,
    downloadAction: (() -> Unit)?,
    downloadUi: DownloadButtonUi?,
    onWatchPurchased: ((PurchasedTitle) -> Unit)?,
    actionNote: String?,
) {
    val colors = MaterialTheme.colorScheme
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text(detail.displayLabel, style = MaterialTheme.typography.headlineMedium, color = colors.onBackground)
            // Null entries drop out of the facts line. Runtime is shown in whole minutes:
            // 5_400_000 ms gives "90 min", while anything under a minute gives "0 min".
            val facts = listOfNotNull(
                detail.year?.toString(),
                detail.runtimeMs.takeIf { it > 0 }?.let { "${it / 60_000} min" },
                detail.genres.takeIf { it.isNotEmpty() }?.joinToString(", "),
                "Watched".takeIf { detail.played },
            )
            if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = colors.onSurfaceVariant)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                val first = Modifier.focusRequester(firstAction)
                val purchased = detail.purchased
                // Only the first matching case draws a primary action. A purchase wins only when
                // its handler is given; a folder draws nothing, so the later buttons carry no
                // focus requester.
                when {
                    purchased != null && onWatchPurchased != null ->
                        Button(onClick = { onWatchPurchased(purchased) }, modifier = first) { Text("Watch in store") }
                    detail.comic != null -> Button(onClick = { onRead(0) }, modifier = first) { Text("Read") }
                    detail.isFolder -> Unit
                    !playable(detail) -> Text("This title can't play on this computer.", color = colors.onSurfaceVariant)
                    // With a saved position there are two buttons. Focus goes to Resume, and Play
                    // from start passes 0.
                    detail.resumePositionMs > 0 -> {
                        Button(onClick = { onPlay(detail.resumePositionMs) }, modifier = first) { Text("Resume at ${clock(detail.resumePositionMs)}") }
                        OutlinedButton(onClick = { onPlay(0) }) { Text("Play from start") }
                    }
                    else -> Button(onClick = { onPlay(0) }, modifier = first) { Text("Play") }
                }
                OutlinedButton(onClick = { onMarkWatched(!detail.played) }) { Text(if (detail.played) "Mark unwatched" else "Mark watched") }
                // Reset progress appears only while there is a saved position to clear.
                if (detail.resumePositionMs > 0) OutlinedButton(onClick = onMarkUnwatched) { Text("Reset progress") }
                // The download button needs both the action and its look; with either missing,
                // nothing is drawn.
                if (downloadAction != null && downloadUi != null) {
                    OutlinedButton(onClick = downloadAction, enabled = downloadUi.enabled) { Text(downloadUi.label) }
                    // The bar shows only while progress is non-null. It reads the value through a
                    // lambda, so changes are picked up on redraw.
                    downloadUi.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.width(120.dp)) }
                }
            }
            actionNote?.let { Text(it, color = colors.tertiary, modifier = Modifier.padding(top = 8.dp)) }
        }
        // An overview that is null or only whitespace adds no item at all.
        detail.overview?.takeIf { it.isNotBlank() }?.let { item { Text(it, color = colors.onBackground) } }
        if (children.isNotEmpty()) item { Spacer(Modifier.height(8.dp)) }
        // Rows are keyed by child id, so ids must be unique within the list, since LazyColumn
        // refuses duplicate keys.
        items(children, key = { it.id }) { child ->
            Row(
                Modifier.fillMaxWidth().clickable { onOpenChild(child) }.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(child.name, color = colors.onBackground, modifier = Modifier.weight(1f))
                child.subtitle?.let { Text(it, color = colors.onSurfaceVariant) }
                if (child.played) Text("Watched", color = colors.onSurfaceVariant)
            }
        }
    }
}

/** Audio plays only where this surface supports it. */
private fun playable(detail: MediaDetail): Boolean = when (detail.itemType) {
    "Audio" -> PlayableMedia.audioSupported
    "AudioBook" -> PlayableMedia.audiobooksSupported
    else -> true
}

/**
 * Formats a position as m:ss, or as h:mm:ss from one hour up. For example, 125_000 ms gives "2:05"
 * and 3_725_000 ms gives "1:02:05".
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
