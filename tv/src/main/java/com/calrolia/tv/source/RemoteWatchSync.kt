package com.calrolia.tv.source

import com.calrolia.tv.source.jellyfin.WatchStateSyncEngine
import com.calrolia.tv.sync.WatchStateBaselineStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The desktop's watch-state sync between the owner and the away viewers' scoped account. */
class RemoteWatchSync(private val engine: WatchStateSyncEngine, private val baseline: WatchStateBaselineStore) {
    private val turn = Mutex()

    private val _lastSyncedAtMs = MutableStateFlow<Long?>(null)

    /** When a cycle last synced, in epoch milliseconds; null until one has this run. */
    val lastSyncedAtMs: StateFlow<Long?> = _lastSyncedAtMs.asStateFlow()

    /** Runs one cycle, waiting for a cycle already under way to finish first rather than skipping. */
    suspend fun syncAwaitingTurn(): SyncOutcome = turn.withLock {
        var outcome = engine.syncNow()
        while (outcome == SyncOutcome.AlreadyRunning) {
            delay(WAIT_MS)
            outcome = engine.syncNow()
        }
        if (outcome is SyncOutcome.Synced) _lastSyncedAtMs.value = System.currentTimeMillis()
        outcome
    }

    @Volatile private var started = false

    /** Starts the background cycle: one sync at once, then one every [INTERVAL_MS]. Later calls do nothing. */
    fun start() {
        if (started) return
        started = true
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (isActive) {
                // A failed cycle is reported in its outcome; a throw is dropped so the next one still runs.
                runCatching { syncAwaitingTurn() }
                delay(INTERVAL_MS)
            }
        }
    }

    /** Forgets the agreed state, so the next cycle re-seeds (after a reset or a new server). */
    suspend fun clearBaseline() = baseline.clear()

    private companion object {
        const val WAIT_MS = 250L
        const val INTERVAL_MS = 300_000L
    }
}
