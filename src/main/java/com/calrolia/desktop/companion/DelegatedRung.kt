package com.calrolia.desktop.companion

/**
 * The secure-credential ladder decision for a run.
 */
sealed interface DelegatedRung {
    /** Run with [choice]'s credential. */
    data class Chosen(val choice: ServerCredentialChoice) : DelegatedRung

    /** No credential could be chosen; [why] is the reason. */
    data class Fallback(val why: String) : DelegatedRung

    /** The ladder has no away rung. */
    data object DoorAbsent : DelegatedRung
}
