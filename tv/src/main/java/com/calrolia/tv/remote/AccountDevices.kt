package com.calrolia.tv.remote

import com.calrolia.tv.settings.SettingsDevice

/** How revoking one device session went. */
sealed interface RevokeOutcome {
    data object Revoked : RevokeOutcome

    /** The session is this PC's own; signing out is the way to end it. */
    data object CurrentDevice : RevokeOutcome

    /** This PC holds no session. */
    data object SignedOut : RevokeOutcome

    /** The control plane no longer accepts this PC's session. */
    data object SessionRejected : RevokeOutcome

    /** The control plane keeps this session (e.g. the part of Calrolia that runs on the server). */
    data class Protected(val message: String) : RevokeOutcome

    data class Unreachable(val message: String) : RevokeOutcome
}

/** The signed-in account's device sessions, for the Settings device list. */
class AccountDevices(private val control: ControlPlaneClient, private val accounts: AccountStore) {

    @Volatile private var currentSessionId: String? = null

    /** The devices, this PC marked [SettingsDevice.current]; an error `signed_out` when there is no session. */
    suspend fun list(): CpResult<List<SettingsDevice>> {
        val token = accounts.sessionToken() ?: return CpResult.Error(401, "signed_out", "Sign in to your Calrolia account first.")
        return control.devices(token).also { r ->
            if (r is CpResult.Ok) currentSessionId = r.value.firstOrNull { it.current }?.sessionId
        }
    }

    /** Revokes the session [sessionId]; this PC's own session is refused without asking the plane. */
    suspend fun revoke(sessionId: String): RevokeOutcome {
        val token = accounts.sessionToken() ?: return RevokeOutcome.SignedOut
        if (sessionId == currentSessionId) return RevokeOutcome.CurrentDevice
        return when (val r = control.revokeDevice(token, sessionId)) {
            is CpResult.Ok -> RevokeOutcome.Revoked
            is CpResult.Error -> when {
                // Already gone (revoked elsewhere): the list refresh shows it.
                r.code == "device_not_found" -> RevokeOutcome.Revoked
                r.code == "current_device" -> RevokeOutcome.CurrentDevice
                r.code == "device_protected" -> RevokeOutcome.Protected(r.message)
                r.isDefinitiveAuthFailure() -> RevokeOutcome.SessionRejected
                else -> RevokeOutcome.Unreachable(r.message)
            }
        }
    }
}
