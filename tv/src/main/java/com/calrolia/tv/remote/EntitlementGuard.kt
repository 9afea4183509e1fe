package com.calrolia.tv.remote

import com.calrolia.tv.source.MediaSessionProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * One entitlement check: [entitled] is the plan's state as now known; [definitivelyUnentitled] only when the
 * control plane itself answered "not paid" (a failed check keeps the cached state and proves nothing).
 */
data class EntitlementReading(val entitled: Boolean, val definitivelyUnentitled: Boolean)

/**
 * Keeps the cached plan state in [accounts] in step with the control plane. A change of the plan drops the media
 * sessions, so the away route opens or closes with it; a session the plane refuses raises [needsSignIn].
 */
class EntitlementGuard(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val sessions: MediaSessionProvider,
) {
    private val _needsSignIn = MutableStateFlow(false)
    val needsSignIn: StateFlow<Boolean> = _needsSignIn.asStateFlow()

    /** The cached plan state. */
    suspend fun isEntitled(): Boolean = accounts.state.first().entitled

    /** Asks the control plane; a failure leaves the cached state as it was. */
    suspend fun refresh(): EntitlementReading {
        val cached = isEntitled()
        val token = accounts.sessionToken() ?: return EntitlementReading(false, false).also { _needsSignIn.value = false }
        return when (val r = control.accountMe(token)) {
            is CpResult.Ok -> {
                _needsSignIn.value = false
                val entitled = r.value.entitled
                if (entitled != cached) {
                    accounts.saveEntitled(entitled)
                    runCatching { sessions.reset() }
                }
                EntitlementReading(entitled, definitivelyUnentitled = !entitled)
            }
            is CpResult.Error -> {
                if (r.isDefinitiveAuthFailure()) _needsSignIn.value = true
                EntitlementReading(cached, definitivelyUnentitled = false)
            }
        }
    }
}
