package com.calrolia.desktop.comics

import androidx.compose.ui.input.key.Key
import com.calrolia.tv.comics.reader.ReaderKeys

/**
 * Desktop-only reader input wrapping [ReaderKeys]. This adds the desktop
 * *host* extras that are not in the shared mapping:
 *
 *  - **Spacebar → NEXT**.
 *  - **Mouse**: a left click pages by screen half (right half = next, left
 *    half = previous), and the scroll wheel steps pages (down = next).
 *
 * The caller resolves the [ReaderKeys.PageCommand] to a direction it handles.
 */
object DesktopReaderInput {
    /**
     * The page command for a key-down: the shared [ReaderKeys] mapping first,
     * then the desktop host extras. [ReaderKeys.PageCommand.NONE] when [key]
     * isn't a reader key.
     */
    fun pageCommand(key: Key): ReaderKeys.PageCommand =
        ReaderKeys.pageCommand(key).takeIf { it != ReaderKeys.PageCommand.NONE }
            ?: hostCommand(key)

    /**
     * The desktop host extras for keys [ReaderKeys] leaves to each host:
     * Spacebar advances a page. [ReaderKeys.PageCommand.NONE] otherwise.
     */
    fun hostCommand(key: Key): ReaderKeys.PageCommand =
        when (key) {
            // Reached only when the shared mapping returns NONE, so a shared binding for Spacebar
            // would take precedence.
            Key.Spacebar -> ReaderKeys.PageCommand.NEXT
            else -> ReaderKeys.PageCommand.NONE
        }

    /**
     * A left click's page command by screen half — the right half (including
     * the centre line) advances, the left half goes back.
     * [ReaderKeys.PageCommand.NONE] when [width] is not positive (the surface
     * hasn't been measured), so an un-measured reader never mis-pages.
     */
    fun clickCommand(x: Float, width: Float): ReaderKeys.PageCommand =
        when {
            // Must precede the half test: with width 0, every click at x >= 0 would count as NEXT.
            width <= 0f -> ReaderKeys.PageCommand.NONE
            // With width 800, x = 400 gives NEXT and x = 399.9 gives PREVIOUS.
            x >= width / 2f -> ReaderKeys.PageCommand.NEXT
            else -> ReaderKeys.PageCommand.PREVIOUS
        }

    /**
     * The page command for a scroll-wheel [deltaY] (down = next), or
     * [ReaderKeys.PageCommand.NONE] for a zero scroll — don't move.
     */
    fun scrollCommand(deltaY: Float): ReaderKeys.PageCommand =
        when {
            // Only the sign counts, so a large delta still gives one page step; NaN falls through
            // to NONE.
            deltaY > 0f -> ReaderKeys.PageCommand.NEXT
            deltaY < 0f -> ReaderKeys.PageCommand.PREVIOUS
            else -> ReaderKeys.PageCommand.NONE
        }
}
