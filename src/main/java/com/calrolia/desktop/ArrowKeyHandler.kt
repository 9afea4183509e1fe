package com.calrolia.desktop

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Move focus with the arrow keys. On Home, pressing Left where focus can't move any further left
 *  opens Settings instead of dead-ending. */
internal class ArrowKeyHandler(
    private val current: Nav,
    private val focusManager: FocusManager,
    private val onOpenSettings: (Boolean) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only Left keyDown on Home is intercepted. Left keyUp and other screens go to
        // moveFocusOnArrows.
        if (current is Nav.Home && event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
            // The false from moveFocus means nothing lies further left. The keyDown is consumed
            // either way.
            if (!focusManager.moveFocus(FocusDirection.Left)) onOpenSettings(false)
            return true
        }
        return moveFocusOnArrows(event, focusManager)
    }
}
