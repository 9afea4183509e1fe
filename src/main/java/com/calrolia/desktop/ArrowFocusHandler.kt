package com.calrolia.desktop

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Arrow keys move Compose focus. On Home, Left at the leftmost edge
 *  (where focus can't move further) opens settings. */
class ArrowFocusHandler(
    private val current: Nav,
    private val focusManager: FocusManager,
    private val onOpenSettings: (Boolean) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (current is Nav.Home &&
            event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionLeft) {
            // moveFocus returns false when nothing lies further left, so settings open only from
            // the leftmost edge.
            if (!focusManager.moveFocus(FocusDirection.Left)) onOpenSettings(false)
            // Left on Home is consumed even when focus moved, so moveFocusOnArrows never sees it.
            return true
        }
        return moveFocusOnArrows(event, focusManager)
    }
}
