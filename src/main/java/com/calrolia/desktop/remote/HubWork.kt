package com.calrolia.desktop.remote

import com.calrolia.tv.remote.DesiredIngress
import com.calrolia.tv.remote.PendingReissue

/**
 * Desired-ingress state and pending re-issue work the hub answered, or the reason
 * no answer is available.
 */
sealed interface HubWork {
    /** Authenticated and answered. */
    data class Answered(
        val desired: DesiredIngress?,
        val desiredUpdatedAt: String?,
        val desiredBy: String?,
        val hasScope: Boolean,
        val pendingReissues: List<PendingReissue> = emptyList(),
        val lapsedReissuePurposes: List<String> = emptyList(),
        /** The hub's identity for this home; empty string when the answer carried none. */
        val homeServerId: String = "",
    ) : HubWork

    /**
     * None of these four states carries data; [pending] and [lapsed] return empty lists for them,
     * so callers can read both without checking which state they hold.
     */
    data object NoChannel : HubWork
    data object NoWork : HubWork
    data object Unauthorized : HubWork
    data object Unavailable : HubWork

    /** Pending re-issues of an [Answered] result; empty for every other state. */
    val pending: List<PendingReissue> get() = (this as? Answered)?.pendingReissues.orEmpty()

    /** Lapsed re-issue purposes of an [Answered] result; empty for every other state. */
    val lapsed: List<String> get() = (this as? Answered)?.lapsedReissuePurposes.orEmpty()
}
