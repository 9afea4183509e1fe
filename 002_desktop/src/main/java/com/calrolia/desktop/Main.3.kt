package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.calrolia.desktop.remote.AwayFromHomeEntry
import com.calrolia.desktop.update.WindowsRelease
import kotlinx.coroutines.flow.map

/**
 * State accessors used by the CalroliaDesktopApp screen.
 */

private fun readShowSettingsPair(showSettingsPair: MutableState<Boolean>): Boolean = showSettingsPair.value

/**
 * Writing the MutableState notifies every composable that read it, so a false here removes the
 * pair screen on the next frame.
 */
private fun writeShowSettingsPair(showSettingsPair: MutableState<Boolean>, value: Boolean) {
    showSettingsPair.value = value
}

/**
 * The pair screen content. Done clears the pair flag, resets the join
 * controller and tells the transport the app is in the foreground again;
 * cancel only clears the flag.
 */
@Composable
internal fun PairDesktopContent(showSettingsPair: MutableState<Boolean>) {
    // Done runs its steps in a fixed order: the flag is cleared, then deps.join is reset, then the
    // transport gets onForeground.
    val join = deps.join
    DesktopPairScreen(
        vm = join,
        onDone = {
            writeShowSettingsPair(showSettingsPair, false)
            deps.join.reset()
            deps.transport.onForeground()
        },
        onCancel = { writeShowSettingsPair(showSettingsPair, false) },
    )
}

/**
 * The "keep running after the window closes" preference as observable state.
 * A null read (settings not loaded yet) is treated as off.
 */

@Composable
private fun stateSettingsCloseToTray(): State<Boolean> =
    deps.settings.state.collectAsState(initial = null).let { s ->
        remember { derivedStateOf { s.value?.closeToTray == true } }
    }

private fun readSettingsCloseToTray(settingsCloseToTray: State<Boolean>): Boolean = settingsCloseToTray.value

/**
 * Each remembered state here survives recomposition but is rebuilt with its starting value when
 * the calling composable leaves and re-enters composition. Home starts as Idle.
 */
@Composable
private fun stateHomeState(): MutableState<HomeState> = remember { mutableStateOf<HomeState>(HomeState.Idle) }

private fun readHomeState(homeState: MutableState<HomeState>): HomeState = homeState.value

private fun writeHomeState(homeState: MutableState<HomeState>, value: HomeState) {
    homeState.value = value
}

/**
 * Starts at 0 and changes only through writeHomeAttempt.
 */
@Composable
private fun stateHomeAttempt(): MutableState<Int> = remember { mutableStateOf(0) }

private fun readHomeAttempt(homeAttempt: MutableState<Int>): Int = homeAttempt.value

private fun writeHomeAttempt(homeAttempt: MutableState<Int>, value: Int) {
    homeAttempt.value = value
}

/**
 * The label starts as an empty string until statusLabel() emits. Because deps.remote is a key of
 * produceState, a different remote instance cancels the old collection and starts a new one, so no
 * label from a replaced remote can land here.
 */
@Composable
private fun collectRemoteBadge(): State<String> {
    val remote = deps.remote
    return produceState(initialValue = "", remote) {
        remote.statusLabel().collect { value = it }
    }
}

private fun readRemoteBadge(remoteBadge: State<String>): String = remoteBadge.value

/** Set once the splash has been shown for its minimum time. */

@Composable
private fun stateMinSplashDone(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readMinSplashDone(minSplashDone: MutableState<Boolean>): Boolean = minSplashDone.value

private fun writeMinSplashDone(minSplashDone: MutableState<Boolean>, value: Boolean) {
    minSplashDone.value = value
}

@Composable
private fun stateSettingsServer(): MutableState<String> = remember { mutableStateOf("") }

private fun readSettingsServer(settingsServer: MutableState<String>): String = settingsServer.value

private fun writeSettingsServer(settingsServer: MutableState<String>, value: String) {
    settingsServer.value = value
}

@Composable
private fun stateSettingsUser(): MutableState<String> = remember { mutableStateOf("") }

private fun readSettingsUser(settingsUser: MutableState<String>): String = settingsUser.value

private fun writeSettingsUser(settingsUser: MutableState<String>, value: String) {
    settingsUser.value = value
}

@Composable
private fun stateSettingsSignedIn(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readSettingsSignedIn(settingsSignedIn: MutableState<Boolean>): Boolean = settingsSignedIn.value

private fun writeSettingsSignedIn(settingsSignedIn: MutableState<Boolean>, value: Boolean) {
    settingsSignedIn.value = value
}

/**
 * Starts empty, so no entry counts as reachable before the first write.
 */
@Composable
private fun stateSettingsReachable(): MutableState<Set<String>> = remember { mutableStateOf(setOf<String>()) }

private fun readSettingsReachable(settingsReachable: MutableState<Set<String>>): Set<String> = settingsReachable.value

private fun writeSettingsReachable(settingsReachable: MutableState<Set<String>>, value: Set<String>) {
    settingsReachable.value = value
}

/**
 * Starts as Closed until a write replaces it.
 */
@Composable
private fun stateAwayEntry(): MutableState<AwayFromHomeEntry> = remember { mutableStateOf(AwayFromHomeEntry.Closed) }

private fun readAwayEntry(awayEntry: MutableState<AwayFromHomeEntry>): AwayFromHomeEntry = awayEntry.value

private fun writeAwayEntry(awayEntry: MutableState<AwayFromHomeEntry>, value: AwayFromHomeEntry) {
    awayEntry.value = value
}

@Composable
private fun stateRemoteIsOn(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readRemoteIsOn(remoteIsOn: MutableState<Boolean>): Boolean = remoteIsOn.value

private fun writeRemoteIsOn(remoteIsOn: MutableState<Boolean>, value: Boolean) {
    remoteIsOn.value = value
}

/**
 * Null until a release is stored; readers must handle the null case.
 */
@Composable
private fun stateUpdateAvailable(): MutableState<WindowsRelease?> = remember { mutableStateOf<WindowsRelease?>(null) }

private fun readUpdateAvailable(updateAvailable: MutableState<WindowsRelease?>): WindowsRelease? = updateAvailable.value

private fun writeUpdateAvailable(updateAvailable: MutableState<WindowsRelease?>, value: WindowsRelease?) {
    updateAvailable.value = value
}

@Composable
private fun stateUpdateStatus(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readUpdateStatus(updateStatus: MutableState<String?>): String? = updateStatus.value

private fun writeUpdateStatus(updateStatus: MutableState<String?>, value: String?) {
    updateStatus.value = value
}

@Composable
private fun stateTurnOffWarning(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readTurnOffWarning(turnOffWarning: MutableState<String?>): String? = turnOffWarning.value

private fun writeTurnOffWarning(turnOffWarning: MutableState<String?>, value: String?) {
    turnOffWarning.value = value
}

/**
 * A last run that touched zero watches yields null, the same as no run at all, so only a run with
 * at least one watch reports a time. The initial value applies the same rule to the current
 * snapshot, so the first frame already agrees with what the flow will emit.
 */
@Composable
private fun stateWatchSyncLastAt(): State<Long?> = deps.watchSync.state.map { snapshot ->
    snapshot.lastRunMs?.takeIf { snapshot.lastRunWatches > 0 }
}.collectAsState(initial = deps.watchSync.state.value.lastRunMs?.takeIf { deps.watchSync.state.value.lastRunWatches > 0 })

private fun readWatchSyncLastAt(watchSyncLastAt: State<Long?>): Long? = watchSyncLastAt.value

@Composable
private fun stateWatchSyncConfigured(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readWatchSyncConfigured(watchSyncConfigured: MutableState<Boolean>): Boolean = watchSyncConfigured.value

private fun writeWatchSyncConfigured(watchSyncConfigured: MutableState<Boolean>, value: Boolean) {
    watchSyncConfigured.value = value
}

/**
 * The clock is read once, when this state is first remembered, and stays fixed until
 * writeWatchSyncNowMs stores a new value. Nothing here advances it on its own.
 */
@Composable
private fun stateWatchSyncNowMs(): MutableState<Long> = remember { mutableStateOf(nowMs()) }

private fun readWatchSyncNowMs(watchSyncNowMs: MutableState<Long>): Long = watchSyncNowMs.value

private fun writeWatchSyncNowMs(watchSyncNowMs: MutableState<Long>, value: Long) {
    watchSyncNowMs.value = value
}

@Composable
private fun stateSettingsScopeError(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readSettingsScopeError(settingsScopeError: MutableState<String?>): String? = settingsScopeError.value

private fun writeSettingsScopeError(settingsScopeError: MutableState<String?>, value: String?) {
    settingsScopeError.value = value
}

/**
 * Starts at 0 and changes only through writeSettingsScopeResetKey.
 */
@Composable
private fun stateSettingsScopeResetKey(): MutableState<Int> = remember { mutableStateOf(0) }

private fun readSettingsScopeResetKey(settingsScopeResetKey: MutableState<Int>): Int = settingsScopeResetKey.value

private fun writeSettingsScopeResetKey(settingsScopeResetKey: MutableState<Int>, value: Int) {
    settingsScopeResetKey.value = value
}

@Composable
private fun stateSettingsDeleteError(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readSettingsDeleteError(settingsDeleteError: MutableState<String?>): String? = settingsDeleteError.value

private fun writeSettingsDeleteError(settingsDeleteError: MutableState<String?>, value: String?) {
    settingsDeleteError.value = value
}

/** Whether the pointer is currently hidden after a stretch of inactivity. */

@Composable
private fun stateCursorHidden(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readCursorHidden(cursorHidden: MutableState<Boolean>): Boolean = cursorHidden.value

private fun writeCursorHidden(cursorHidden: MutableState<Boolean>, value: Boolean) {
    cursorHidden.value = value
}
