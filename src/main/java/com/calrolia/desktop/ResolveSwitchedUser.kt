package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.ProfileFlow

/** Resolve the newly-active household profile after a switch. Bumps [homeAttempt], sets
 *  [settingsUser] from the name on the [ProfileFlow.switchedTo] row, or, when that row
 *  carries no name, from a best-effort `catalog.currentUserName()` read that falls back to
 *  the current value. Then calls [onResetToHome]. Does nothing unless the flow switched. */
suspend fun resolveSwitchedUser(flow: ProfileFlow, onResetToHome: () -> Unit,
                                homeAttempt: MutableState<Int>,
                                settingsUser: MutableState<String>) {
    // Without a switch, the counter and name stay as they are and no reset happens.
    if (!flow.switched) return
    // Bumped before the name is resolved, so it increases even if the server read fails.
    setHomeAttempt(homeAttempt, readHomeAttempt(homeAttempt) + 1)
    val switched = flow.switchedTo?.name
    if (switched != null) {
        setSettingsUser(settingsUser, switched)
    } else {
        // No name from the switch: ask the server, keeping the current name if that fails.
        setSettingsUser(settingsUser, runCatching { deps.catalog.currentUserName() }.getOrNull()
            ?: readSettingsUser(settingsUser))
    }
    // Runs only after settingsUser holds the resolved name.
    onResetToHome()
}

private fun setHomeAttempt(homeAttempt: MutableState<Int>, value: Int) {
    homeAttempt.value = value
}

private fun setSettingsUser(settingsUser: MutableState<String>, value: String) {
    settingsUser.value = value
}
