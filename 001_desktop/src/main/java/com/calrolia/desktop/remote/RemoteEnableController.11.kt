package com.calrolia.desktop.remote

import androidx.compose.runtime.internal.StabilityInferred
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.source.ScopedAuthPurpose
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@StabilityInferred(parameters = 0)
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    /**
     * Hook run before a pairing code is minted, so a freshly paired device sees this PC's watch state.
     * Failure is swallowed — we never block pairing on it.
     */
    private val syncWatchState: suspend () -> Unit = {},
    private val _state: MutableStateFlow<RemoteEnableState> = MutableStateFlow(RemoteEnableState.Hidden),
    /** Serialises the enable and disable operations. */
    private val enableMutex: Mutex = Mutex(),
) {
    @OptIn(ExperimentalUuidApi::class)
    private suspend fun mintPairingCodeLocked() {
        val token = accounts.sessionToken()
        if (token == null) {
            // Signed out: open sign-in instead of minting.
            _state.value = RemoteEnableState.SignIn()
            return
        }
        working("Creating your pairing code")
        val me = when (val r = control.accountMe(token)) {
            is CpResult.Ok -> r.value
            is CpResult.Error -> {
                if (r.isAuthExpired()) signInAgain() else fail(r.message)
                return
            }
        }
        // Without a home server for this PC, pairing stops before the watch-state sync and mint.
        val serverId = me.homeServerIdFor(myJellyfinServerId()) ?: run {
            fail("Turn on watch-from-anywhere on this PC first, then you can pair a device.")
            return
        }
        try {
            // Runs before the mint so the new device sees current watch state.
            syncWatchState()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // best-effort; a failed sync never blocks pairing
        }
        when (val r = control.mintPairing(token, serverId, true)) {
            is CpResult.Ok -> {
                val pairing = r.value
                // The first 8 characters of a random UUID string are the hex digits before its
                // first dash, e.g. "3f9a1c07".
                val nonce = Uuid.random().toString().take(8)
                // The code is only shown once the pairing scope has been reported.
                val bound = reportScope(token, serverId, ScopedAuthPurpose.pairing(nonce), reuseReportedToken = false, pairingCodeId = pairing.pairingCodeId)
                // A failed scope report returns here, so the pairing code is never shown unbound.
                if (!bound) return
                _state.value = RemoteEnableState.PairingCode(pairing.code)
            }
            is CpResult.Error -> when {
                // The entitlement error is checked before auth expiry and gets its own message.
                r.code == "not_entitled" -> fail("Unlock watch-from-anywhere first (Enable it here), then pair a device.")
                r.isAuthExpired() -> signInAgain()
                else -> fail(r.message)
            }
        }
    }

    /** Turns remote access off, holding the same lock as enabling. */
    suspend fun disableRemote(): DisableRemoteOutcome {
        // Shares the lock with enabling, so disable never interleaves with an enable in progress.
        return enableMutex.withLock { disableRemoteLocked() }
    }

    /** Turns remote access off, but spares it if it has been published elsewhere. */
    internal suspend fun disableRemoteUnlessPublishedElsewhere(knownOwned: Set<Int>?): DisableRemoteOutcome {
        return enableMutex.withLock { disableRemoteLocked(spareRoadElsewhere = true, knownOwned = knownOwned) }
    }
}
