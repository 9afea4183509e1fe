package com.calrolia.desktop.companion

/**
 * The outcome of a delegated upgrade; [Kept] carries the reason as [Kept.why].
 */
sealed interface DelegatedUpgrade {
    data object NotClaimed : DelegatedUpgrade
    data object NotNeeded : DelegatedUpgrade
    data object NotDue : DelegatedUpgrade
    data object DoorAbsent : DelegatedUpgrade
    /**
     * Only Kept carries data; the other outcomes hold no fields, so callers match them by type
     * alone.
     */
    data class Kept(val why: String) : DelegatedUpgrade
    data object Switched : DelegatedUpgrade
}
