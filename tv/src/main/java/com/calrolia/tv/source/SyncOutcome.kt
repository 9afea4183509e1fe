package com.calrolia.tv.source

/** How one watch-state sync cycle went. */
sealed interface SyncOutcome {
    /** The cycle ran: writes made on each side, whether it started from a fresh baseline, items it had to merge. */
    data class Synced(val ownerWrites: Int, val scopedWrites: Int, val reseeded: Boolean, val mergedItems: Int) : SyncOutcome

    /** No scoped user, or nothing shared away from home. */
    data object NotConfigured : SyncOutcome

    /** A cycle was already running. */
    data object AlreadyRunning : SyncOutcome

    data class Failed(val message: String) : SyncOutcome
}
