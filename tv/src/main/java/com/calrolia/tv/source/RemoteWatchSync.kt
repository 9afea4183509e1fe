package com.calrolia.tv.source

import com.calrolia.tv.source.jellyfin.WatchStateSyncEngine
import com.calrolia.tv.sync.WatchStateBaselineStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The desktop's watch-state sync between the owner and the away viewers' scoped account. */
class RemoteWatchSync(private val engine: WatchStateSyncEngine, private val baseline: WatchStateBaselineStore) {
    private val turn = Mutex()

    /** Runs one cycle, waiting for a cycle already under way to finish first rather than skipping. */
    suspend fun syncAwaitingTurn(): SyncOutcome = turn.withLock {
        var outcome = engine.syncNow()
        while (outcome == SyncOutcome.AlreadyRunning) {
            delay(WAIT_MS)
            outcome = engine.syncNow()
        }
        outcome
    }

    /** Forgets the agreed state, so the next cycle re-seeds (after a reset or a new server). */
    suspend fun clearBaseline() = baseline.clear()

    private companion object {
        const val WAIT_MS = 250L
    }
}
