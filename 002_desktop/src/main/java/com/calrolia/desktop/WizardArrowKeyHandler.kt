/*
 * Forwards each wizard key event to the shared arrow-key mover, using the wizard's own focus
 * manager.
 */
package com.calrolia.desktop

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent

/** The wizard's `.focusGroup().onKeyEvent {…}` body. */
internal class WizardArrowKeyHandler(
    private val wizardFocus: FocusManager,
) : (KeyEvent) -> Boolean {
    /**
     * Returns moveFocusOnArrows's consumed result unchanged, and handles no keys of its own.
     */
    override fun invoke(event: KeyEvent): Boolean = moveFocusOnArrows(event, wizardFocus)
}
