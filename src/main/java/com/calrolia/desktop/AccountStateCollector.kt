/*
 * Copies each emitted AccountState into three Compose boolean states for settings: signed-in,
 * entitled, and whether the session came from pairing. Each emission overwrites all three, so
 * readers see the latest account value rather than a merge of older ones.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.remote.AccountState
import com.calrolia.tv.remote.SessionOrigin
import kotlinx.coroutines.flow.FlowCollector

internal class AccountStateCollector(
    private val settingsSignedIn: MutableState<Boolean>,
    private val settingsEntitled: MutableState<Boolean>,
    private val settingsSessionFromPairing: MutableState<Boolean>,
) : FlowCollector<AccountState> {
    /**
     * Called by the flow's collect for every value; a repeated identical value just rewrites the
     * same booleans.
     */
    override suspend fun emit(value: AccountState) {
        setSignedIn(settingsSignedIn, value.signedIn)
        setEntitled(settingsEntitled, value.entitled)
        // PAIRING ⇒ this session was minted by pairing; anything else ⇒ not from pairing.
        setSessionFromPairing(settingsSessionFromPairing, value.origin == SessionOrigin.PAIRING)
    }
}

private fun setSignedIn(settingsSignedIn: MutableState<Boolean>, value: Boolean) {
    settingsSignedIn.value = value
}

private fun setEntitled(settingsEntitled: MutableState<Boolean>, value: Boolean) {
    settingsEntitled.value = value
}

private fun setSessionFromPairing(settingsSessionFromPairing: MutableState<Boolean>, value: Boolean) {
    settingsSessionFromPairing.value = value
}
