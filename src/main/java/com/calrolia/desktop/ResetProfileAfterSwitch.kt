package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.ProfileFlow

/**
 * After a profile switch, bumps the home attempt counter and updates the
 * settings user to the member switched to (falling back to the catalog's
 * current user name, then to the previous value). The owner path closes the
 * profiles screen and goes back; otherwise it resets to Home.
 */
internal suspend fun resetProfileAfterSwitch(
    flow: ProfileFlow,
    forOwner: Boolean,
    onBack: () -> Unit,
    onResetToHome: () -> Unit,
    homeAttempt: MutableState<Int>,
    settingsUser: MutableState<String>,
    profilesForOwner: MutableState<Boolean>,
) {
    // Without a completed switch nothing changes, not even the attempt counter.
    if (!flow.switched) return
    homeAttempt.value += 1
    // A throwing catalog lookup counts as null, so the previous settings user is kept.
    val switchedUser = flow.switchedTo?.name ?: runCatching { deps.catalog.currentUserName() }.getOrNull() ?: settingsUser.value
    settingsUser.value = switchedUser
    if (forOwner) {
        profilesForOwner.value = false
        onBack()
    } else {
        onResetToHome()
    }
}
