/*
 * Mirrors each emitted AccountState into three Compose state holders, so any UI reading them
 * recomposes when the account changes.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.remote.AccountState
import com.calrolia.tv.remote.SessionOrigin
import kotlinx.coroutines.flow.FlowCollector

private class SettingsAccountCollector(
    private val settingsSignedIn: MutableState<Boolean>,
    private val settingsEntitled: MutableState<Boolean>,
    private val settingsSessionFromPairing: MutableState<Boolean>,
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        settingsSignedIn.value = value.signedIn
        settingsEntitled.value = value.entitled
        // True only for the PAIRING origin; an emission with any other origin sets it back to
        // false.
        settingsSessionFromPairing.value = value.origin == SessionOrigin.PAIRING
    }
}
