package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pushes the latest desired reachable set (from [latestReachable]) to the server while holding
 * [scopeSync]. On failure the persisted set is re-read (empty if that read fails too), stored back
 * into [latestReachable] and [settingsReachable], the reset key is bumped and an error is shown.
 */
suspend fun syncSettingsReachable(
    scopeSync: Mutex,
    latestReachable: AtomicReference<Set<String>>,
    settingsReachable: MutableState<Set<String>>,
    settingsScopeResetKey: MutableState<Int>,
    settingsScopeError: MutableState<String>,
) {
    // The lock serializes pushes, so overlapping calls never send to the server at the same time.
    scopeSync.withLock {
        // Read inside the lock so a queued call sends the newest set, not the one from when it was
        // launched.
        val desired = latestReachable.get() ?: return@withLock
        try {
            deps.setup.updateReachableLibraries(desired)
        } catch (e: CancellationException) {
            // Rethrow cancellation so a cancelled coroutine is not reported as a failed update.
            throw e
        } catch (e: Throwable) {
            val persisted = runCatching { deps.setup.reachableLibraries() }.getOrDefault(emptySet())
            latestReachable.set(persisted)
            settingsReachable.value = persisted
            // Bumping the key signals a reset even when the restored set equals the current value.
            settingsScopeResetKey.value += 1
            settingsScopeError.value =
                "Couldn't update your server, so the change was not saved. Try again in a moment."
        }
    }
}
