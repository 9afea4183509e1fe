package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reconciles host exposure against the settled desired state.
 *
 * When the desired state has settled to off while a funnel of ours is
 * still up, the funnel is taken down via [tearDownPublicFunnel]. Nothing
 * is ever re-published here.
 *
 * The teardown runs under [enableMutex], the same mutex the enable path
 * holds, so it cannot interleave with an in-flight enable.
 */
internal class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val exposureReconcilerEnabled: () -> Boolean,
    private val enableMutex: Mutex,
) {
    suspend fun reconcileExposure(
        enableOutcome: AutoEnableOutcome? = null,
        desired: DesiredAction? = null,
        work: HubWork? = null,
    ): ExposureReconcile {
        // This switch is checked before any funnel lookup, so a disabled reconciler does no work.
        if (!exposureReconcilerEnabled()) return ExposureReconcile.Disabled
        // A null reason means the desired state has not settled to off, so nothing is torn down.
        val reason = settledDesiredOff(enableOutcome, desired, work) ?: return ExposureReconcile.DesiredOn
        // Cheap pre-check before acquiring the mutex: if no funnel of ours
        // is up, there is nothing to tear down and no reason to wait for
        // the lock.
        if (ownedFunnelPorts().isNullOrEmpty()) return ExposureReconcile.NothingPublished
        // The early return inside withLock exits the whole function, and the lock is still
        // released.
        return enableMutex.withLock {
            // Re-check under the lock: the funnel may have been taken down
            // while we waited.
            if (ownedFunnelPorts().isNullOrEmpty()) return ExposureReconcile.NothingPublished
            logExposure("settled desired-off ($reason) with a funnel of ours still up - taking it down")
            val token = accounts.sessionToken()
            // Best-effort only: any failure resolving the id leaves it null.
            val homeServerId = token?.let { t ->
                runCatching {
                    (control.accountMe(t) as? CpResult.Ok)?.value?.homeServerIdFor(myJellyfinServerId())
                }.getOrNull()
            }
            // Teardown is attempted even with a null token or id. A false result is reported as
            // Unconfirmed rather than ToreDown, since the funnel may still be up.
            if (tearDownPublicFunnel(token, homeServerId)) {
                ExposureReconcile.ToreDown(reason)
            } else {
                ExposureReconcile.Unconfirmed(reason)
            }
        }
    }
}
