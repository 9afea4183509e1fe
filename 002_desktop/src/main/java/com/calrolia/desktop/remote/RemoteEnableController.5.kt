package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.setup.SetupController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/** Drives phone pairing and the remote on/off checks for this desktop. */
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val setup: SetupController,
    private val syncWatchState: suspend () -> Unit,
) {
    private companion object

    /**
     * Starts at SignIn, so observers see a sign-in prompt until the first mint attempt.
     */
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.SignIn())

    /** Serializes the remote operations so only one runs at a time. */
    private val enableMutex = Mutex()

    /** Mints a phone pairing code while holding [enableMutex]. */
    suspend fun mintPairingCode() {
        enableMutex.withLock {
            // Mutex is not reentrant, so code already holding enableMutex must call
            // mintPairingCodeLocked directly; calling mintPairingCode from there would suspend
            // forever.
            mintPairingCodeLocked()
        }
    }

    /**
     * The remote pairing path. Any actionable problem stops at a named state
     * instead of minting a code.
     */
    private suspend fun mintPairingCodeLocked() {
        // Without a session token the user has to sign in first.
        val token = accounts.sessionToken()
        if (token == null) {
            _state.value = RemoteEnableState.SignIn()
            return
        }

        working("Creating your pairing code")

        // The account's linked home servers; the first one is used.
        val me = control.accountMe(token)
        if (me is CpResult.Error) {
            if (me.isAuthExpired()) {
                signInAgain()
                return
            }
            fail(me.message)
            return
        }
        // The cast holds because every Error returned above. An empty server list gives null here.
        val homeServerId = (me as CpResult.Ok).value.homeServers.firstOrNull()
        if (homeServerId == null) {
            fail("Turn on watch-from-anywhere on this PC first, then you can pair a phone.")
            return
        }

        // The scope report must succeed before a pairing code is minted.
        if (!reportScope(token, homeServerId)) return

        // Push the watch position before minting. Best-effort: any failure other
        // than cancellation is ignored and pairing proceeds.
        try {
            syncWatchState()
        } catch (t: CancellationException) {
            // Rethrown because the catch-all below would otherwise swallow coroutine cancellation
            // and let pairing carry on after the caller cancelled.
            throw t
        } catch (e: Throwable) {
        }

        // Mint the phone pairing code. A not_entitled answer gets the
        // "unlock it first" line rather than a sign-in prompt.
        when (val created = control.mintPairing(token, homeServerId)) {
            is CpResult.Ok -> _state.value = RemoteEnableState.PairingCode(created.value.code)
            is CpResult.Error ->
                when {
                    // Checked before isAuthExpired, so a not_entitled error never leads to
                    // signInAgain.
                    created.code == "not_entitled" ->
                        fail("Unlock watch-from-anywhere first (Enable it here), then pair a phone.")
                    created.isAuthExpired() -> signInAgain()
                    else -> fail(created.message)
                }
        }
    }

    /** Turns remote off while holding [enableMutex]. */
    suspend fun disableRemote(): DisableRemoteOutcome = enableMutex.withLock {
        disableRemoteLocked()
    }

    /**
     * Whether the box is remote-reachable right now: a locally switched-off
     * remote counts as off, then a session token, a linked home server and a
     * non-blank funnel hostname are all required.
     */
    suspend fun isRemoteLive(): Boolean {
        // The local setting is checked first; if reading it fails, it counts as not turned off.
        if (runCatching { setup.remoteTurnedOff() }.getOrDefault(false)) return false

        val token = accounts.sessionToken() ?: return false
        // Any non-Ok answer, auth expiry included, counts as not live. This check only returns
        // false and never changes _state.
        val homeServerId = (control.accountMe(token) as? CpResult.Ok)?.value?.homeServers?.firstOrNull()
            ?: return false
        val status = control.remoteStatus(token, homeServerId) as? CpResult.Ok ?: return false
        // A null or blank hostname counts as unreachable, even when the status call succeeded.
        return !status.value.funnelHostname.isNullOrBlank()
    }
}
