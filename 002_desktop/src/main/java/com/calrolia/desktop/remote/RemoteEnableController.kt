/*
 * Drives the remote-access sign-in and the display of the public URL through one observable state.
 * Callers go through an email-code flow: sendCode records the trimmed email in a SignIn state, and
 * verifyCode reads that email back, stores the returned session and moves to Ready. start restores
 * Ready from a stored session token and upgrades to Live when the control plane reports a funnel
 * hostname. All results flow out through state, not return values.
 */
package com.calrolia.desktop.remote

import com.calrolia.tv.data.LibraryScopeRepository
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.setup.SetupController
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val libraryScope: LibraryScopeRepository,
    private val setup: SetupController,
    val tailscale: TailscaleController = TailscaleController(),
    // Watch-state sync; defaults to a no-op.
    private val syncWatchState: suspend () -> Unit = {},
) {
    private companion object {
        // Status polling interval.
        const val POLL_MS = 2000L

        const val DEFAULT_JELLYFIN_PORT = 8096

        const val ADMIN_SIGN_IN_MESSAGE =
            "Watch-from-anywhere setup needs your Jellyfin admin sign-in. In Settings, choose Change server, sign in with your Jellyfin admin user, then try again."
    }

    // Begins in a default SignIn so collectors have a value before start runs; every method below
    // replaces it wholesale.
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.SignIn())
    val state: StateFlow<RemoteEnableState> = _state.asStateFlow()
    private var activeFunnelPort: Int? = null

    private val enableMutex = Mutex()
    private val wizardEnableInFlight = AtomicBoolean(false)

    // Restores the signed-in state and, unless remote access was turned off, shows the
    // public URL when the home server already has a funnel hostname. Failures are ignored.
    suspend fun start() {
        // With no stored token the caller is sent back to a fresh SignIn, discarding any earlier
        // fields.
        val token = accounts.sessionToken() ?: run {
            _state.value = RemoteEnableState.SignIn(); return
        }
        _state.value = RemoteEnableState.Ready
        runCatching {
            if (setup.remoteTurnedOff()) return@runCatching
            // Only the first home server is checked; an error result or an empty list ends quietly
            // and leaves Ready.
            val homeServerId = (control.accountMe(token) as? CpResult.Ok)?.value?.homeServers?.firstOrNull()
                ?: return@runCatching
            val st = control.remoteStatus(token, homeServerId)
            // The Ready recheck stops a late status reply from overwriting a state that another
            // call changed during the network round trips.
            if (st is CpResult.Ok && !st.value.funnelHostname.isNullOrBlank() && _state.value is RemoteEnableState.Ready) {
                _state.value = RemoteEnableState.Live(publicUrlOf(st.value.funnelHostname!!))
            }
        }
    }

    suspend fun sendCode(email: String) {
        // A blank entry resets to a default SignIn, so any previously typed email is dropped.
        val e = email.trim()
        if (e.isEmpty()) {
            _state.value = RemoteEnableState.SignIn(error = "Enter your email."); return
        }
        // The email stored here, and again in the Code stage, is what verifyCode later sends.
        _state.value = RemoteEnableState.SignIn(stage = SignInStage.Email, email = e, busy = true)
        when (val r = control.requestCode(e)) {
            is CpResult.Ok -> _state.value = RemoteEnableState.SignIn(stage = SignInStage.Code, email = e, message = "We sent a code to $e.")
            is CpResult.Error -> _state.value = RemoteEnableState.SignIn(stage = SignInStage.Email, email = e, error = r.message)
        }
    }

    suspend fun verifyCode(code: String) {
        // Any state other than SignIn makes this a no-op, so verification only follows the sign-in
        // flow.
        val s = _state.value as? RemoteEnableState.SignIn ?: return
        val c = code.trim()
        if (c.isEmpty()) { _state.value = s.copy(error = "Enter the code."); return }
        _state.value = s.copy(busy = true, error = null)
        when (val r = control.verify(s.email, c, deviceName(), "windows")) {
            is CpResult.Error -> _state.value = s.copy(busy = false, error = r.message)
            is CpResult.Ok -> {
                // The session is saved before switching to Ready, so a later start finds the
                // token.
                accounts.saveSession(r.value.accountId, r.value.sessionToken, s.email, r.value.entitled)
                _state.value = RemoteEnableState.Ready
            }
        }
    }

}
