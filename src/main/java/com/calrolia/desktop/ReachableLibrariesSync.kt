package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun syncReachableLibraries(
  scopeSync: Mutex,
  latestReachable: AtomicReference<Set<String>?>,
  settingsReachable: MutableState<Set<String>?>,
  settingsScopeResetKey: MutableState<Int>,
  settingsScopeError: MutableState<String?>,
) {
  scopeSync.withLock {
    // Read inside the lock, so queued calls send only the newest set; null means nothing to send.
    val desired = latestReachable.get() ?: return@withLock
    try {
      deps.setup.updateReachableLibraries(desired)
    } catch (error: CancellationException) {
      // Rethrown so cancellation is never reported as a server failure.
      throw error
    } catch (_: Throwable) {
      // Fall back to what the server currently reports so the settings reflect the saved state.
      val stored = runCatching { deps.setup.reachableLibraries() }.getOrNull()
      // The stored set replaces the pending one; if that read also fails, it becomes null (unknown, nothing to send).
      latestReachable.set(stored)
      settingsReachable.value = stored
      settingsScopeResetKey.value += 1
      settingsScopeError.value =
        "Couldn't update your server, so the change was not saved. Try again in a moment."
    }
  }
}
