package com.calrolia.desktop

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pushes the pending reachable-library selection in [latest] to the server while holding
 * [scopeSync]. If the server update fails, the view is reverted to the server's actual state
 * and an error message is shown.
 */
internal suspend fun settingsScopeSync(
    scopeSync: Mutex,
    latest: AtomicReference<Set<String>?>,
    settingsReachable: androidx.compose.runtime.MutableState<Set<String>>,
    settingsScopeResetKey: androidx.compose.runtime.MutableState<Int>,
    settingsScopeError: androidx.compose.runtime.MutableState<String?>,
) {
    // Reading the selection inside the lock means a call that waited sends the newest value.
    scopeSync.withLock {
        // Null means nothing is pending, so the server is not contacted.
        val desired = latest.get() ?: return@withLock
        try {
            deps.setup.updateReachableLibraries(desired)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Cancellation propagates rather than reverting the view as a failure.
            throw ce
        } catch (_: Throwable) {
            // Re-read the server's actual state so the view reverts to it and does not keep
            // showing a value the server never applied.
            val trueState = runCatching { deps.setup.reachableLibraries() }.getOrNull()
            // A failed re-read leaves nothing pending to send, and the view shows an empty selection.
            latest.set(trueState)
            settingsReachable.value = trueState.orEmpty()
            // Bump the reset key so the picker is reset to the reverted selection.
            settingsScopeResetKey.value += 1
            settingsScopeError.value =
                "Couldn't update your server, so the change was not saved. Try again in a moment."
        }
    }
}
