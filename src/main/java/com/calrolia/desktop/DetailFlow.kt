package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.detail.DetailScreen
import com.calrolia.tv.detail.DownloadButtonUi
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.purchased.PurchasedTitle
import com.calrolia.tv.source.MediaCatalog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Loads one title's detail, and its children for folders, then renders DetailScreen. Reports a
 * load failure as a retryable message.
 */
@Composable
fun DetailFlow(
    itemId: String,
    media: MediaCatalog,
    onPlay: (String, Long, MediaDetail?) -> Unit,
    onOpenChild: (MediaCard) -> Unit,
    onBack: () -> Unit,
    downloads: DownloadButtonUi? = null,
    onDownload: ((MediaDetail) -> Unit)? = null,
    onRead: ((startPageIndex: Int, detail: MediaDetail?) -> Unit)? = null,
    onWatchPurchased: ((PurchasedTitle, referrer: String) -> Unit)? = null,
    actionNote: String? = null,
) {
    // Keyed on itemId, so opening another title resets detail, children, error and attempt count
    // instead of showing the previous title's data.
    var detail by remember(itemId) { mutableStateOf<MediaDetail?>(null) }
    var children by remember(itemId) { mutableStateOf<List<MediaCard>>(emptyList()) }
    var loadError by remember(itemId) { mutableStateOf<String?>(null) }
    // Part of the LaunchedEffect key, so each increment from onRetry reruns the load.
    var attempt by remember(itemId) { mutableStateOf(0) }

    // On a failure the screen shows a single line with a Try-again action, which bumps `attempt`.
    LaunchedEffect(itemId, attempt) {
        // Hides the previous error while the retry runs.
        loadError = null
        runCatching { media.itemDetail(itemId) }
            .onSuccess { loaded ->
                // This device's own per-title resume memory may override the server's resume position.
                val resumeMs = PlaybackMemos.resolveResume(itemId, loaded.resumePositionMs)
                // Copies only when the resolved position differs; otherwise the loaded instance is
                // kept as is.
                detail = if (resumeMs == loaded.resumePositionMs) loaded else loaded.copy(resumePositionMs = resumeMs)
                // A children failure falls back to an empty list, so the title itself still shows
                // without an error.
                if (loaded.isFolder) children = runCatching { media.allChildren(itemId, itemType = loaded.itemType) }.getOrDefault(emptyList())
            }
            // Cancellation is rethrown; only a genuine failure is reported.
            .onFailure {
                // runCatching also catches cancellation when itemId or attempt changes. Without
                // the rethrow, an abandoned load would show the error line.
                if (it is CancellationException) throw it
                println("calrolia: Detail load failed for $itemId: ${it::class.simpleName}: ${it.message}")
                loadError = "This title did not load. Your server may be busy or out of reach for a moment."
            }
    }

    // Launched calls are cancelled when this flow leaves composition.
    val scope = rememberCoroutineScope()
    DetailScreen(
        detail = detail,
        children = children,
        onPlay = { startMs -> onPlay(itemId, startMs, detail) },
        onOpenChild = onOpenChild,
        onBack = onBack,
        // Flip the server's watched flag; failures are ignored.
        onMarkWatched = { watched ->
            scope.launch {
                runCatching { if (watched) media.markWatched(itemId) else media.markUnwatched(itemId) }
            }
        },
        // Drop any device memo and clear the server-side resume position.
        onMarkUnwatched = {
            PlaybackMemos.forget(itemId)
            scope.launch { runCatching { media.clearResume(itemId) } }
        },
        // Reader gets the chosen start page and the loaded detail.
        onRead = { startPageIndex -> onRead?.invoke(startPageIndex, detail) },
        // Download action and button only once the detail has loaded and both a handler and a UI are given.
        downloadAction = detail?.let { loaded -> onDownload?.let { press -> { press(loaded) } } }?.takeIf { downloads != null },
        downloadUi = detail?.let { downloads }?.takeIf { onDownload != null },
        // Stamp the title as opened, then hand the purchased title off with the detail's label.
        onWatchPurchased = onWatchPurchased?.let { seam ->
            { purchased -> scope.launch { runCatching { media.stampLastOpened(itemId) } }; seam(purchased, detail?.displayLabel ?: "") }
        },
        actionNote = actionNote,
        loadError = loadError,
        onRetry = { attempt += 1 },
    )
}
