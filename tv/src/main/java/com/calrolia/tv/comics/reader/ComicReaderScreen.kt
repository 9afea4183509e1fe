/*
 * Downloads a comic off the main thread and shows it either as a grid of thumbnails or one page at
 * a time, under a top bar with close, title, page count and a mode toggle. Keys pressed in page
 * mode do not turn pages themselves. They are queued on the ReaderCommands channel, and one effect
 * per loaded book drains that queue through show, so keys and host commands follow the same path
 * in order. show also sets the finished flag once per ref, and the dispose effect reads that flag
 * and the current page to decide whether to save a position. Page images and thumbnails are
 * decoded on the Default dispatcher, with failures kept as results.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.calrolia.tv.comics.ComicRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A comic's reading position as the catalog stores it: one second per page. */
internal const val COMIC_PAGE_MS = 1_000L

/**
 * The shared comic reader: downloads [ref]'s .cbz and shows its pages as a grid or one at a time. Page
 * commands from [commands] and the reader keys turn pages in page mode. Reaching the last page calls
 * [onFinished]; leaving before that reports the page reached through [onPositionChanged].
 */
@Composable
fun ComicReaderScreen(
    ref: ComicRef,
    fallbackTitle: String,
    startMode: ReaderMode,
    startPageIndex: Int,
    onExit: () -> Unit,
    onPositionChanged: (positionMs: Long) -> Unit,
    onFinished: () -> Unit,
    commands: ReaderCommands,
) {
    // opened is null while the download runs and then holds a Result. It is keyed on ref, so a new
    // ref starts a new download. runCatching turns a failed download into a failure that the error
    // branch below shows, instead of throwing out of the producer.
    val opened by produceState<Result<ComicBook>?>(null, ref) {
        value = runCatching { withContext(Dispatchers.IO) { ComicBook.download(ref) } }
    }
    // book is null both while loading and after a failure; the when below tells these apart
    // through opened.
    val book = opened?.getOrNull()
    var mode by remember(ref) { mutableStateOf(startMode) }
    // A negative start index becomes 0 here. The upper bound can only be applied once the page
    // count is known, which happens in the first LaunchedEffect.
    var page by remember(ref) { mutableStateOf(startPageIndex.coerceAtLeast(0)) }
    var finished by remember(ref) { mutableStateOf(false) }
    // The command loop and onDispose outlive single recompositions, so they read these holders to
    // call the latest callbacks rather than the ones captured first.
    val finish by rememberUpdatedState(onFinished)
    val savePosition by rememberUpdatedState(onPositionChanged)

    // Does nothing until the book has loaded, and always switches to page mode, which is how a
    // grid click opens a page. The target is clamped, so on a 12-page book show(15) goes to index
    // 11. The finish check runs before the same-page return, so pressing NEXT while already on the
    // last page still finishes a book that was not yet finished.
    fun show(index: Int) {
        val pages = book?.pageCount ?: return
        mode = ReaderMode.PAGE
        val target = index.coerceIn(0, pages - 1)
        if (target == pages - 1 && !finished) {
            finished = true
            finish()
        }
        if (target == page) return
        page = target
    }

    // Clamps a stored start index once the count is known, so start 40 on a 30-page book becomes
    // 29. A one-page book opened in page mode is finished here through show(0), because page
    // commands can never move its page.
    LaunchedEffect(book) {
        if (book != null) page = page.coerceAtMost(book.pageCount - 1)
        if (book?.pageCount == 1 && mode == ReaderMode.PAGE) show(0)
    }
    // Restarts when the book or the command source changes. The for loop suspends on the channel
    // until the effect is cancelled. Commands that arrive in grid mode are taken off the queue and
    // dropped, not kept for later.
    LaunchedEffect(commands, book) {
        if (book == null) return@LaunchedEffect
        for (command in commands.received) {
            if (mode != ReaderMode.PAGE) continue
            when (command) {
                ReaderKeys.PageCommand.NEXT -> show(page + 1)
                ReaderKeys.PageCommand.PREVIOUS -> show(page - 1)
                ReaderKeys.PageCommand.NONE -> Unit
            }
        }
    }
    // Runs when ref changes or the screen leaves composition. It saves the page read at dispose
    // time as page * COMIC_PAGE_MS, so index 7 is saved as 7000. Nothing is saved while loading,
    // after a failed download, or once the book is finished.
    DisposableEffect(ref) {
        onDispose {
            if (opened?.isSuccess == true && !finished) savePosition(page * COMIC_PAGE_MS)
        }
    }

    // The Box must be focusable and hold focus, or its onKeyEvent never receives keys.
    val focus = remember { FocusRequester() }
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus).focusable().onKeyEvent { event ->
            val command = ReaderKeys.pageCommand(event.key)
            // Only a KeyDown of a mapped key in page mode is consumed. Everything else returns
            // false and keeps propagating, so key-up events and unmapped keys such as Back reach
            // other handlers.
            if (event.type != KeyEventType.KeyDown || mode != ReaderMode.PAGE || command == ReaderKeys.PageCommand.NONE) {
                false
            } else {
                commands.send(command)
                true
            }
        },
    ) {
        val colors = MaterialTheme.colorScheme
        when {
            // Three states: loading (opened is null), failed (a Result holding no book), and
            // loaded (shown as a page or a grid).
            opened == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            book == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("This book could not be opened.", color = Color.White)
                opened?.exceptionOrNull()?.message?.let { Text(it, color = colors.onSurfaceVariant) }
                Button(onClick = onExit, modifier = Modifier.padding(top = 16.dp)) { Text("Close") }
            }
            // The grid's onOpen is show itself, so picking a thumbnail clamps the index, switches
            // to page mode and may finish the book.
            mode == ReaderMode.PAGE -> PageView(book, page)
            else -> PageGrid(book, page, onOpen = ::show)
        }
        // The bar is drawn after the content inside the same Box, so it overlays the top of the
        // page. This is why the grid pads its top by 48dp.
        Row(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = onExit) { Text("Close") }
            Text(book?.title ?: fallbackTitle, color = Color.White, modifier = Modifier.weight(1f))
            if (book != null) {
                // page is zero-based and shown one-based, for example "8 / 30" for index 7.
                Text("${page + 1} / ${book.pageCount}", color = colors.onSurfaceVariant)
                // Toggling keeps page unchanged, so returning to page mode shows the same page,
                // and the grid opens scrolled to it.
                TextButton(onClick = { mode = if (mode == ReaderMode.PAGE) ReaderMode.GRID else ReaderMode.PAGE }) {
                    Text(if (mode == ReaderMode.PAGE) "All pages" else "Back to page")
                }
            }
        }
    }
    // Back on the reader after a click moved focus to a control that went away.
    LaunchedEffect(mode, book) { runCatching { focus.requestFocus() } }
}

/**
 * Decodes one page on the Default dispatcher. The result is null while decoding and a failure if
 * decoding threw, and it is restarted whenever the book or index changes.
 */
@Composable
private fun PageView(book: ComicBook, index: Int) {
    val bitmap by produceState<Result<ImageBitmap>?>(null, book, index) {
        value = withContext(Dispatchers.Default) { runCatching { book.page(index) } }
    }
    // The next page decodes while this one is read.
    LaunchedEffect(book, index) {
        // There is no prefetch on the last page. The result is discarded, and runCatching keeps a
        // bad next page from throwing out of the effect.
        if (index + 1 < book.pageCount) withContext(Dispatchers.Default) { runCatching { book.page(index + 1) } }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val image = bitmap
        when {
            image == null -> CircularProgressIndicator()
            image.isFailure -> Text("This page could not be shown.", color = Color.White)
            else -> Image(image.getOrThrow(), "Page ${index + 1}", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    }
}

@Composable
private fun PageGrid(book: ComicBook, current: Int, onOpen: (Int) -> Unit) {
    // The initial index is only read when the grid state is first created. PageGrid leaves
    // composition in page mode, so each return to the grid starts at the current page again.
    val grid = rememberLazyGridState(initialFirstVisibleItemIndex = current)
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        modifier = Modifier.fillMaxSize().padding(top = 48.dp),
        state = grid,
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each cell loads its own thumbnail. A failure yields null, which leaves the 2:3
        // placeholder box empty and keeps its page number. The current page gets a primary-colour
        // border.
        items(book.pageCount) { index ->
            val thumbnail by produceState<ImageBitmap?>(null, book, index) {
                value = withContext(Dispatchers.Default) { runCatching { book.thumbnail(index) }.getOrNull() }
            }
            val colors = MaterialTheme.colorScheme
            Column(Modifier.clickable { onOpen(index) }, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(colors.surfaceVariant)
                        .then(if (index == current) Modifier.border(2.dp, colors.primary) else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    thumbnail?.let { Image(it, "Page ${index + 1}", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                }
                Text("${index + 1}", color = colors.onSurfaceVariant)
            }
        }
    }
}
