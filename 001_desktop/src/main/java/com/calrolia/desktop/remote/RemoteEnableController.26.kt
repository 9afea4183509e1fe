package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RemoteEnableController(
  private val control: ControlPlaneClient,
  private val accounts: AccountStore,
  internal val prefs: AppPrefs,
  private val enableMutex: Mutex,
) {
  /**
   * Works out why remote access has settled off. Lookups that fail are treated like missing
   * values; returns null when no reason applies and the live row is still there.
   */
  private suspend fun settledDesiredOff(
    enableOutcome: AutoEnableOutcome,
    desired: DesiredAction,
    work: HubWork? = null,
  ): DesiredOffReason? {
    // Checks run in precedence order and the first match wins, so a control-plane off outranks
    // every local reason.
    if (desired == DesiredAction.HonourOff) return DesiredOffReason.ControlPlaneOff
    if (runCatching { prefs.remoteTurnedOff() }.getOrDefault(false)) return DesiredOffReason.OwnerTurnedOff
    if (runCatching { accounts.sessionToken() }.getOrNull() == null) return DesiredOffReason.NoSession
    if (enableOutcome == AutoEnableOutcome.NeedsSignIn) return DesiredOffReason.SessionRejected
    if (work == HubWork.Unauthorized) return DesiredOffReason.HubPollRejected
    // A failed connection lookup and a blank server URL both count as no server configured.
    if (runCatching { prefs.connection()?.serverUrl }.getOrNull().isNullOrBlank()) {
      return DesiredOffReason.NoServerConfigured
    }
    // The live-row lookup runs last, only when every earlier check has passed.
    return if (recordGone()) DesiredOffReason.NoLiveRow else null
  }

  /** Writes one exposure-phase diagnostic line to stderr. */
  private fun logExposure(message: String) = System.err.println("[Exposure] $message")

  /**
   * Port of the funnel hostname the control plane reports for [homeServerId], or null when the
   * status call fails or no hostname is set.
   */
  private suspend fun backendFunnelPort(token: String, homeServerId: String?): Int? {
    // An exception, any non-Ok result or a blank hostname all give null.
    return (runCatching { control.remoteStatus(token, homeServerId) }.getOrNull() as? CpResult.Ok)?.value
      ?.funnelHostname?.takeIf { it.isNotBlank() }?.funnelPortOf()
  }

  /** Reports the scope for [homeServerId] with [enableMutex] held; requires a signed-in session. */
  internal suspend fun reportScopeForVerify(homeServerId: String): Boolean {
    // This throws IllegalStateException before the mutex is taken, so a missing session never
    // holds the lock.
    val token = checkNotNull(accounts.sessionToken()) { "reportScopeForVerify needs a signed-in session" }

    return enableMutex.withLock { reportScope(token, homeServerId) }
  }
}
