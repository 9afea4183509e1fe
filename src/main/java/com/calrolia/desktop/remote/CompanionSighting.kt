package com.calrolia.desktop.remote

/**
 * The hub's reply to "which TV companion is doing this household's remote?":
 * - [NotAsked] — the ask itself produced nothing usable.
 * - [NoAnswer] — the hub answered and named no companion.
 * - [Unclaimed] — a companion was seen that has not claimed the remote.
 * - [Claimed] — a companion has claimed the remote.
 */
sealed interface CompanionSighting {
    /**
     * NotAsked means there was no usable reply; NoAnswer means a reply that named no companion.
     */
    data object NotAsked : CompanionSighting
    data object NoAnswer : CompanionSighting
    data class Unclaimed(val companionId: String) : CompanionSighting
    data class Claimed(val companionId: String) : CompanionSighting
}
