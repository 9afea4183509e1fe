/*
 * Runs one device-session revocation for the settings screen and reflects the result in shared
 * Compose state. It raises the busy flag and clears the old status, calls accountDevices.revoke,
 * then maps each RevokeOutcome to a refreshed list, a status message or a cleared list.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.remote.AccountDevices
import com.calrolia.tv.remote.RevokeOutcome
import com.calrolia.tv.settings.SettingsDevice
import kotlin.coroutines.cancellation.CancellationException

/** Revokes one of the signed-in account's device sessions and reports the outcome. */
internal suspend fun revokeDevice(
    refreshDevices: suspend () -> Unit,
    settingsDevicesBusy: MutableState<Boolean>,
    settingsDevicesStatus: MutableState<String?>,
    accountDevices: AccountDevices,
    sessionId: String,
    settingsDevices: MutableState<List<SettingsDevice>?>,
) {
    settingsDevicesBusy.value = true
    // Clearing first means a successful revoke leaves no stale message behind.
    settingsDevicesStatus.value = null
    // Any failure of the call itself, other than cancellation, is reported as an unreachable
    // control plane.
    when (val r = runCatching { accountDevices.revoke(sessionId) }.getOrElse { if (it is CancellationException) throw it; RevokeOutcome.Unreachable("Couldn't reach Calrolia. Check your connection and try again.") }) {
        // Reloading the list is what removes the revoked session from view.
        RevokeOutcome.Revoked -> refreshDevices()
        RevokeOutcome.CurrentDevice -> settingsDevicesStatus.value =
            "This is the PC you are using. Use \"Sign out of Calrolia account\" instead."
        is RevokeOutcome.Protected -> settingsDevicesStatus.value = r.message
        // Being signed out drops the cached list instead of showing a status message.
        RevokeOutcome.SignedOut -> settingsDevices.value = null
        RevokeOutcome.SessionRejected -> settingsDevicesStatus.value =
            "Your Calrolia session expired. Sign out and sign in again."
        is RevokeOutcome.Unreachable -> settingsDevicesStatus.value =
            r.message.ifBlank { "Couldn't reach Calrolia. Check your connection and try again." }
    }
    // This runs after whichever outcome branch ran, including after refreshDevices returns.
    settingsDevicesBusy.value = false
}
