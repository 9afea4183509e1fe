package com.calrolia.desktop.rescue

/**
 * The verdict of one start attempt.
 */
sealed interface StartAttempt {
    /** The start went through. */
    data object Ok : StartAttempt

    /** Starting it needs admin rights - a human must say yes. */
    data object NeedsPermission : StartAttempt

    /** Starting failed; [detail] is the reason to show. */
    data class Failed(val detail: String) : StartAttempt
}
