/*
 * Runs the remote-join flow as one suspend call whose progress and outcome are published through a
 * StateFlow of JoinState. pair normalizes the code, redeems it with the control plane, checks the
 * server kind, saves the account session, then verifies the remote host and token before resetting
 * media sessions. Every early return replaces the state with a non-busy message. Callers observe
 * state, and reset returns it to idle.
 */
package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.normalizePairingCode
import com.calrolia.tv.remote.SessionOrigin
import com.calrolia.tv.source.MediaSessionProvider
import com.calrolia.tv.source.RemoteAccessVerifier
import com.calrolia.tv.source.backendKindFromWire
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A remote viewer joining a household from the desktop Calrolia app: redeem the
 * owner's pairing code against the Calrolia account, save the account session,
 * prove the server answers, and reconnect.
 */
class RemoteJoinController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val verifier: RemoteAccessVerifier,
    private val sessions: MediaSessionProvider,
    private val prefs: AppPrefs,
) {
    /**
     * Each step assigns a fresh JoinState rather than copying, so an earlier message or paired
     * flag never carries over into the next state.
     */
    data class JoinState(val busy: Boolean = false, val message: String? = null, val paired: Boolean = false)

    private val _state = MutableStateFlow(JoinState())
    val state: StateFlow<JoinState> = _state.asStateFlow()

    suspend fun pair(code: String) {
        val typed = normalizePairingCode(code)
        /**
         * Input that normalizes to empty is rejected before any network call is made.
         */
        if (typed.isEmpty()) {
            _state.value = JoinState(message = "Enter the pairing code.")
            return
        }
        _state.value = JoinState(busy = true)

        val result = control.redeemPairing(typed, deviceName(), "windows")
        val res = when (result) {
            is CpResult.Error -> {
                _state.value = JoinState(message = result.message)
                return
            }
            is CpResult.Ok -> result.value
        }

        // Bail out if the pair's server kind is missing or unknown to this version.
        val kind = backendKindFromWire(res.homeServer?.serverKind)
        if (kind == null) {
            _state.value = JoinState(
                message = "This code is for a kind of server this version of Calrolia " +
                    "can't use yet. Update Calrolia on this device, then try the code again.",
            )
            return
        }

        // Save the account session before touching the funnel.
        val email = control.accountMe(res.sessionToken).let {
            // A failed accountMe lookup doesn't stop pairing; the session is still saved, just
            // without the email.
            when (it) {
                is CpResult.Ok -> it.value.email
                is CpResult.Error -> ""
            }
        }
        /**
         * The session is saved before the host and token check, so a pairing whose owner has no
         * remote setup still leaves this device signed in, as the message below says.
         */
        accounts.saveSession(res.accountId, res.sessionToken, email, res.entitled, SessionOrigin.PAIRING)

        val host = res.homeServer?.funnelHostname
        val token = res.scopedJellyfin?.token
        if (host == null || token == null) {
            _state.value = JoinState(message = "Signed in, but the owner hasn't set up watch-from-anywhere on the computer at home yet.")
            return
        }

        // Save the remote server kind before the funnel is probed.
        runCatching { prefs.saveRemoteServerKind(kind) }

        val success = verifier.verifyAndSaveRemoteAccess(host, token, res.scopedJellyfin?.userId)
        if (!success) {
            _state.value = JoinState(
                message = "Paired with your Calrolia account, but Calrolia couldn't reach your server with that code. " +
                    "On the computer that runs your server, make sure \"Watch from anywhere\" is on, then create a new " +
                    "pairing code and try again.",
            )
            return
        }

        /**
         * A failing session reset is swallowed, so a verified pairing still reports paired.
         */
        runCatching { sessions.reset() }
        _state.value = JoinState(message = "Paired. Opening your library...", paired = true)
    }

    fun reset() {
        _state.value = JoinState()
    }
}
