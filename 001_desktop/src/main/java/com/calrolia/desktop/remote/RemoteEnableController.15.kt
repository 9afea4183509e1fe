package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.AccountSummary
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.source.RemoteIdentityProvisioner
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// This file holds one section of the RemoteEnableController class: the routine that
// disables remote access, tearing down the public funnel and clearing the backend, local preferences and the scoped identity.
// Members declared in other sections and used here:
//   private suspend fun roadElsewhere(summary: AccountSummary?): RoadElsewhere?
//   private suspend fun tearDownPublicFunnel(token: String?, homeServerId: String?, seed: Set<Int>? = null): Boolean
//   private suspend fun myJellyfinServerId(): String
/**
 * Remote-access controller for the desktop. Its [_state] tracks whether remote access is live, and
 * [disableRemoteLocked] turns it off again.
 */
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val identity: RemoteIdentityProvisioner,
    val prefs: AppPrefs,
) {
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Checking)

    /**
     * Account lookup, backend, preference and identity failures are caught and reported as false.
     */
    private suspend fun disableRemoteLocked(spareRoadElsewhere: Boolean, knownOwned: Set<Int>?): DisableRemoteOutcome {
        val token = accounts.sessionToken()
        // A missing token, a thrown error or a non-Ok reply all leave me null, so homeId is null
        // and the backend call below is skipped.
        val me: AccountSummary? = if (token != null) kotlin.runCatching { (control.accountMe(token) as? CpResult.Ok)?.value }.getOrNull() else null
        val homeId = me?.homeServerIdFor(myJellyfinServerId())

        // When the account's remote access lives on another server, that server is left alone: only what this
        // device is known to own is torn down, and the caller is pointed at the other server.
        if (spareRoadElsewhere) {
            roadElsewhere(me)?.let { elsewhere ->
                val down = if (knownOwned.isNullOrEmpty()) false else tearDownPublicFunnel(null, null, knownOwned)
                return DisableRemoteOutcome(funnel = down, scoped = false, roadElsewhere = elsewhere)
            }
        }

        // The funnel first, ahead of the backend call below.
        val funnel = tearDownPublicFunnel(token, homeId)
        // Stays false whenever the token or home server id is missing.
        var backend = false
        if (token != null && homeId != null) {
            // Ask the backend to disable remote access. Shielded from cancellation so it runs to completion once
            // the funnel is down. Best-effort: returns whether it verifiably applied.
            backend = withContext(NonCancellable) { kotlin.runCatching { control.disableRemote(token, homeId) is CpResult.Ok }.getOrDefault(false) }
        }
        // Recorded even when the funnel or backend steps failed; a failed save is ignored.
        kotlin.runCatching { prefs.saveRemoteTurnedOff(true) } // remember that remote access was turned off
        // The scoped identity is removed regardless of the backend's result; failures count as not removed.
        val scoped = kotlin.runCatching { identity.removeRemoteUser() }.getOrDefault(false)
        // Only Live drops to Ready; any other state, such as Checking, is kept.
        if (_state.value is RemoteEnableState.Live) _state.value = RemoteEnableState.Ready
        return DisableRemoteOutcome(funnel = funnel, scoped = scoped, backend = backend)
    }
}
