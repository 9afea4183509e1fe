/*
 * Result of an auto-start attempt: success, access denied, or another failure with detail text.
 */
package com.calrolia.desktop.rescue

sealed interface AutostartAttempt {
    data object Ok : AutostartAttempt
    /** Access denied (sc.exe error 5). */
    data object NeedsPermission : AutostartAttempt
    data class Failed(val detail: String) : AutostartAttempt
}
