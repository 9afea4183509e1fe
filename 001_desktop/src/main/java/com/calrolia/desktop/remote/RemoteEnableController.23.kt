package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.DesiredIngress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow

class RemoteEnableController(
  private val control: ControlPlaneClient,
  private val accounts: AccountStore,
  private val prefs: AppPrefs,
  private val probeFunnel: suspend (hostname: String?) -> Boolean,
) {
  private val _remoteTransitions = MutableSharedFlow<RemoteTransition>()

  /**
   * Report the outcome of an enable back to the control plane. Only a hub answer that desires the
   * funnel is reported; anything else stays silent. An action refused by the hub is reported as
   * `disabled_by_hub`.
   */
  suspend fun reportEnableOutcome(
    work: HubWork,
    outcome: AutoEnableOutcome,
    action: DesiredAction,
  ): EnableReport {
    val answered = work as? HubWork.Answered ?: return EnableReport.Silent
    if (answered.desired != DesiredIngress.Funnel) return EnableReport.Silent
    val report: EnableReport =
      if (action == DesiredAction.RefusedByHub) {
        EnableReport.Failed("disabled_by_hub")
      } else {
        enableReport(outcome)
      }
    if (report is EnableReport.Silent) return report
    // Without a session token nothing can be sent, so the caller gets Silent, not the computed
    // report.
    val token = accounts.sessionToken() ?: return EnableReport.Silent
    // A successful enable only counts once the funnel actually answers.
    val settled =
      if (report is EnableReport.Ok && !funnelAnswers()) {
        EnableReport.Failed("not_reachable_yet")
      } else {
        report
      }
    try {
      control.reportEnableResult(
        sessionToken = token,
        homeServerId = answered.homeServerId,
        ok = settled is EnableReport.Ok,
        error = (settled as? EnableReport.Failed)?.code,
      )
    } catch (t: Throwable) {
      // Cancellation must escape the catch-all so the calling coroutine still stops; every other
      // report failure is dropped.
      if (t is CancellationException) throw t
      // best-effort report; failures other than cancellation are ignored
    }
    // Returned whether or not the report call succeeded.
    return settled
  }

  /**
   * Has the funnel actually opened? Hands the recorded public hostname to [probeFunnel]; the
   * hostname is null when no connection is stored or none could be read.
   */
  private suspend fun funnelAnswers(): Boolean {
    // A failed or null connection read skips the hostname lookup, and a failed lookup also yields
    // null; the probe still runs with null.
    val host = runCatching { prefs.connection() }.getOrNull()?.let { runCatching { recordedPublicHostname() }.getOrNull() }
    return probeFunnel(host)
  }

  /** The funnel hostname the control plane reports for this home server, or null when unknown or blank. */
  private suspend fun recordedPublicHostname(): String? {
    val token = accounts.sessionToken() ?: return null
    // Any non-Ok answer from either control-plane call ends the lookup with null.
    val homeServerId = (control.accountMe(token) as? CpResult.Ok)?.value?.homeServerIdFor(myJellyfinServerId()) ?: return null
    val status = (control.remoteStatus(token, homeServerId) as? CpResult.Ok)?.value
    return status?.funnelHostname?.takeIf { it.isNotBlank() }
  }

  /**
   * Emit and log the transition a remote-triggered change produces. Returns null when there is no
   * transition to announce.
   */
  suspend fun announceRemoteTransition(
    work: HubWork,
    desired: DesiredAction,
    enable: AutoEnableOutcome,
    exposure: ExposureReconcile? = null,
  ): RemoteTransition? {
    val answered = work as? HubWork.Answered
    val transition =
      remoteTransition(desired, enable, exposure, answered?.desiredBy) ?: return null
    _remoteTransitions.tryEmit(transition)
    logDesired("remote-triggered transition: ${transition.message}")
    return transition
  }
}
