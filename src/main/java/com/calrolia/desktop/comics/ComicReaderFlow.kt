/*
 * Hosts the shared comic reader screen inside a full-size box whose pointer and key handlers turn
 * desktop input into commands on one ReaderCommands instance, remembered per comic. The same
 * instance is passed to the screen, so input reaches the reader only through that channel. The
 * start mode and page come from startPageIndex. The position and finish callbacks update
 * PlaybackMemos synchronously, then launch catalog writes on teardownScope.
 */
package com.calrolia.desktop.comics

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.comics.reader.ComicReaderScreen
import com.calrolia.tv.comics.reader.ReaderCommands
import com.calrolia.tv.comics.reader.ReaderKeys
import com.calrolia.tv.comics.reader.ReaderMode
import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.source.MediaCatalog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The desktop comic reader host, wrapped around the shared [ComicReaderScreen].
 *
 * What it adds is the desktop input:
 *
 *  - **Scroll wheel → [DesktopReaderInput.scrollCommand]** with the vertical
 *    scroll delta.
 *  - **Left-click → [DesktopReaderInput.clickCommand]** with the click's
 *    x-position and the area's width.
 *  - **Key presses → [DesktopReaderInput.hostCommand]**; a key mapping to
 *    [ReaderKeys.PageCommand.NONE] is left unhandled.
 *
 * All of this reaches the reader as commands on a [ReaderCommands].
 */
@Composable
fun ComicReaderFlow(
    ref: ComicRef,
    label: String,
    startPageIndex: Int?,
    media: MediaCatalog,
    teardownScope: CoroutineScope,
    onExit: () -> Unit,
) {
    // A fresh command channel per [ref].
    val commands = remember(ref) { ReaderCommands() }

    // Both pointerInput blocks are keyed on commands, so a new ref restarts them against the new
    // channel instead of sending to the old one.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(commands) {
                awaitPointerEventScope {
                    // Events are read here without being consumed, so the tap detector below still
                    // sees clicks.
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Scroll) {
                            // If there is no pointer change or no scroll delta, a 0f delta is
                            // still sent.
                            val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                            commands.send(DesktopReaderInput.scrollCommand(dy))
                        }
                    }
                }
            }
            .pointerInput(commands) {
                // size is this pointer-input area's size in pixels, the same space as offset.x.
                detectTapGestures { offset ->
                    commands.send(DesktopReaderInput.clickCommand(offset.x, size.width.toFloat()))
                }
            }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Key-up and other event types return false so they propagate to other
                    // handlers.
                    false
                } else {
                    val command = DesktopReaderInput.hostCommand(event.key)
                    if (command == ReaderKeys.PageCommand.NONE) {
                        false
                    } else {
                        commands.send(command)
                        // Returning true consumes the key so it does not propagate further.
                        true
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // A null startPageIndex opens the grid at index 0; for example, 5 opens page mode at index
        // 5.
        val startMode = if (startPageIndex == null) ReaderMode.GRID else ReaderMode.PAGE
        val startIndex = startPageIndex ?: 0

        // Position/finish persistence: remembered locally, then written to the
        // catalog on [teardownScope]; write failures are ignored.
        val onPosition = remember(ref, teardownScope, media) {
            { positionMs: Long ->
                PlaybackMemos.rememberExit(ref.itemId, positionMs)
                // The write runs on teardownScope rather than the composition, and any exception
                // it throws is swallowed by runCatching.
                teardownScope.launch { runCatching { media.setResumePosition(ref.itemId, positionMs) } }
                // Unit makes the lambda return Unit instead of the launched Job.
                Unit
            }
        }
        val onFinish = remember(ref, teardownScope, media) {
            {
                // Finishing drops the local memo, so no exit position is kept for this item.
                PlaybackMemos.forget(ref.itemId)
                // Marking the item as watched also runs on teardownScope, with failures ignored.
                teardownScope.launch { runCatching { media.markWatched(ref.itemId) } }
                Unit
            }
        }

        // The screen gets the same commands instance that the input handlers send to.
        ComicReaderScreen(
            ref = ref,
            fallbackTitle = label,
            startMode = startMode,
            startPageIndex = startIndex,
            onExit = onExit,
            onPositionChanged = onPosition,
            onFinished = onFinish,
            commands = commands,
        )
    }
}
