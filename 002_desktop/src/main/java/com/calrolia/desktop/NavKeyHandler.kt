package com.calrolia.desktop

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** The root `onKeyEvent {…}` body: the Left escape from Home to Settings, and the
 * shared arrow-key moves (`moveFocusOnArrows`). */
internal class NavKeyHandler(
    private val current: Nav,
    private val focusManager: FocusManager,
    private val onOpenSettings: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // On Home, Left moves focus if it can; when there is no target to the left,
        // Settings opens instead. The key is consumed either way.
        if (current is Nav.Home &&
            event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionLeft
        ) {
            // moveFocus returns false when nothing focusable lies to the left, which is the cue
            // for Settings.
            val moved = focusManager.moveFocus(FocusDirection.Left)
            if (!moved) onOpenSettings()
            // Returning here keeps the shared arrow handling below from also acting on this Left
            // press. Key-up events fall through.
            return true
        }
        // The shared arrow-key moves.
        return moveFocusOnArrows(event, focusManager)
    }
}
