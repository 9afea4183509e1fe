package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.atomic.AtomicReference

/**
 * Sentinel ids for menu entries that are not real libraries.
 */
private const val SETTINGS_LIBRARY_ID = "__settings__"

private const val RECONNECT_LIBRARY_ID = "__reconnect__"

/** Human-readable age of the last watch sync. */
private fun watchSyncStatusLine(lastSyncedAtMs: Long?, nowMs: Long): String {
    lastSyncedAtMs ?: return "Not synced yet"
    // Clamped at zero so a sync time later than nowMs reads as "just now", not a negative age. For
    // example, 150 minutes gives "2 hours ago".
    val mins = ((nowMs - lastSyncedAtMs).coerceAtLeast(0)) / 60_000
    return when {
        mins < 2 -> "Last synced just now"
        mins < 60 -> "Last synced $mins minutes ago"
        mins < 120 -> "Last synced 1 hour ago"
        mins < 24 * 60 -> "Last synced ${mins / 60} hours ago"
        mins < 2 * 24 * 60 -> "Last synced 1 day ago"
        else -> "Last synced ${mins / (24 * 60)} days ago"
    }
}

/** Moves focus on arrow key presses; returns whether the event was consumed. */
private fun moveFocusOnArrows(event: KeyEvent, focusManager: FocusManager): Boolean {
    // Key-up and repeat events return false unconsumed, so one press moves focus once.
    if (event.type != KeyEventType.KeyDown) return false
    val dir = when (event.key) {
        Key.DirectionUp -> FocusDirection.Up
        Key.DirectionDown -> FocusDirection.Down
        Key.DirectionLeft -> FocusDirection.Left
        Key.DirectionRight -> FocusDirection.Right
        else -> return false
    }
    focusManager.moveFocus(dir)
    return true
}

private fun openMediaDetail(onOpenDetail: (String) -> Unit, media: MediaCard) {
    onOpenDetail(media.id)
}

private fun openLibrary(
    onOpenSettings: () -> Unit,
    onOpenBrowse: (String) -> Unit,
    homeAttempt: MutableState<Int>,
    library: Library,
) {
    when (library.id) {
        SETTINGS_LIBRARY_ID -> onOpenSettings()
        // Bumping the counter is the only effect of the reconnect entry. Its sentinel id never
        // reaches onOpenBrowse.
        RECONNECT_LIBRARY_ID -> homeAttempt.value++
        else -> onOpenBrowse(library.id)
    }
}

private fun reachableIdsChanged(
    appScope: CoroutineScope,
    scopeSync: Mutex,
    latestReachable: AtomicReference<Set<String>?>,
    settingsReachable: MutableState<Set<String>?>,
    settingsScopeResetKey: MutableState<Int>,
    settingsScopeError: MutableState<String?>,
    ids: Set<String>,
) {
    // Cleared before the new attempt so an earlier failure is not shown against it.
    settingsScopeError.value = null
    // Only the shared reference reaches the job, not ids, so a job that runs after a newer call
    // persists the newest set.
    latestReachable.set(ids)
    appScope.launch {
        persistLockedScopeFromReachable(
            scopeSync,
            latestReachable,
            settingsReachable,
            settingsScopeResetKey,
            settingsScopeError,
        )
    }
}

private fun setSyncOnFlag(appScope: CoroutineScope, value: Boolean) {
    appScope.launch { setSyncOn(value) }
}

private fun setAutoSyncFlag(appScope: CoroutineScope, value: Boolean) {
    appScope.launch { setAutoSync(value) }
}

private fun deleteSettingsScope(
    appScope: CoroutineScope,
    onResetToHome: () -> Unit,
    tearDownRemoteIfHub: suspend () -> Unit,
    showWizard: MutableState<Boolean?>,
    settingsDeleteError: MutableState<String?>,
) {
    settingsDeleteError.value = null
    appScope.launch {
        deleteDesktopSettingsScope(
            onResetToHome = onResetToHome,
            tearDownRemoteIfHub = tearDownRemoteIfHub,
            showWizard = showWizard,
            settingsDeleteError = settingsDeleteError,
        )
    }
}
