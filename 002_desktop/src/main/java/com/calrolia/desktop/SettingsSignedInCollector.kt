package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.tv.remote.AccountState

import kotlinx.coroutines.flow.FlowCollector

/** `accountState` collector: mirrors the account's `signedIn` flag into the
 * Settings state. */
internal class SettingsSignedInCollector(
    private val settingsSignedInState: MutableState<Boolean>,
) : FlowCollector<AccountState> {
    /**
     * Each emission overwrites the state, so the latest signedIn wins; other AccountState fields
     * are ignored.
     */
    override suspend fun emit(value: AccountState) = setSettingsSignedIn(settingsSignedInState, value.signedIn)
}
