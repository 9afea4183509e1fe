/*
 * Revokes one device session through AccountDevices and turns the outcome into either a reloaded
 * device list, a cleared list or a status message, with the busy flag raised around the work.
 * Cancellation clears busy and rethrows, while any other thrown error becomes an Unreachable
 * outcome.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.remote.AccountDevices
import com.calrolia.tv.remote.RevokeOutcome
import com.calrolia.tv.settings.SettingsDevice
import kotlin.coroutines.cancellation.CancellationException

/** Revokes one device from the signed-in session, then applies the result + busy/status state. */
internal suspend fun revokeSettingsDevice(
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    accountDevices: AccountDevices,
    sessionId: String,
    refreshDevices: suspend () -> Unit,
    settingsDevices: MutableState<List<SettingsDevice>?>,
) {
    // Busy goes up and any earlier status is cleared before the call, so an old message never
    // shows beside a new attempt.
    setSettingsDevicesBusy(busy, true)
    setSettingsDevicesStatus(status, null)
    val outcome = try {
        accountDevices.revoke(sessionId)
    } catch (e: CancellationException) {
        // Busy is reset before rethrowing so the coroutine still cancels normally.
        setSettingsDevicesBusy(busy, false)
        throw e
    } catch (_: Throwable) {
        // Other errors become an Unreachable outcome, so the when below also handles a thrown
        // failure.
        RevokeOutcome.Unreachable("Couldn't reach Calrolia. Check your connection and try again.")
    }
    when (outcome) {
        // A successful revoke reloads the list instead of editing it locally.
        RevokeOutcome.Revoked -> refreshDevices()
        RevokeOutcome.CurrentDevice -> setSettingsDevicesStatus(
            status,
            "This is the PC you are using. Use \"Sign out of Calrolia account\" instead.",
        )
        is RevokeOutcome.Protected -> setSettingsDevicesStatus(status, outcome.message)
        // A null list means the signed-out state.
        RevokeOutcome.SignedOut -> setSettingsDevices(settingsDevices, null)
        RevokeOutcome.SessionRejected -> setSettingsDevicesStatus(
            status,
            "Your Calrolia session expired. Sign out and sign in again.",
        )
        is RevokeOutcome.Unreachable -> setSettingsDevicesStatus(
            status,
            outcome.message.ifBlank { "Couldn't reach Calrolia. Check your connection and try again." },
        )
    }
    // On Revoked, busy stays up until refreshDevices has returned.
    setSettingsDevicesBusy(busy, false)
}

private fun setSettingsDevicesBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun setSettingsDevicesStatus(status: MutableState<String?>, value: String?) {
    status.value = value
}
