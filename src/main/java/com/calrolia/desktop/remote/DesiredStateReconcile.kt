package com.calrolia.desktop.remote

import com.calrolia.tv.remote.DesiredIngress

const val ENABLE_CODE_NEEDS_SETUP = "needs_setup"
const val ENABLE_CODE_DISABLED_BY_HUB = "disabled_by_hub"

/**
 * The desired-state policy, pure: what one poll's answer means for this box, given the
 * desire it answered and the last one this box has already seen.
 *
 * A blank or absent [desiredUpdatedAt] is *no instruction*: honour nothing, call it nothing.
 */
internal val DesiredAction.banksTheStamp: Boolean
    get() = this == DesiredAction.Adopt || this == DesiredAction.HonourOff || this == DesiredAction.HonourOn

internal fun desiredAction(
    desired: DesiredIngress?,
    desiredUpdatedAt: String?,
    seenAt: String?,
    remoteControlAllowed: Boolean,
): DesiredAction {
    // A null, empty or whitespace-only stamp is no instruction, so nothing is honoured.
    val stamp = desiredUpdatedAt?.trim().orEmpty().ifEmpty { null } ?: return DesiredAction.Nothing
    // Both sides are trimmed, so stamps "t1 " and "t1" match and a repeated desire yields Nothing.
    if (stamp == seenAt?.trim()) return DesiredAction.Nothing
    return when (desired) {
        // A fresh stamp with no desired value still yields Nothing.
        null -> DesiredAction.Nothing
        DesiredIngress.Off -> DesiredAction.HonourOff
        DesiredIngress.Funnel -> if (remoteControlAllowed) {
            // Nothing seen before: this turn-on is adopted rather than honoured
            if (seenAt == null) DesiredAction.Adopt else DesiredAction.HonourOn
        } else {
            // Per banksTheStamp, a refused turn-on does not bank the stamp.
            DesiredAction.RefusedByHub
        }
    }
}

/** What this box reports home about one auto-enable pass. Pure. */
internal fun enableReport(outcome: AutoEnableOutcome): EnableReport = when (outcome) {
    // Only Enabled reports Ok; outcomes that need no report stay Silent.
    AutoEnableOutcome.Enabled -> EnableReport.Ok
    AutoEnableOutcome.AlreadyLive -> EnableReport.Silent
    AutoEnableOutcome.Busy -> EnableReport.Silent
    AutoEnableOutcome.NotColocated -> EnableReport.Silent
    AutoEnableOutcome.YieldedToCompanion -> EnableReport.Silent
    AutoEnableOutcome.NotReady -> EnableReport.Silent
    AutoEnableOutcome.RecordGone -> EnableReport.Silent
    AutoEnableOutcome.NeedsSignIn -> EnableReport.Failed("needs_signin")
    AutoEnableOutcome.NeedsTailscaleLogin -> EnableReport.Failed("needs_tailscale_login")
    AutoEnableOutcome.NeedsFunnelEnable -> EnableReport.Failed("needs_funnel_enable")
    AutoEnableOutcome.NotEntitled -> EnableReport.Failed("not_entitled")
    AutoEnableOutcome.ServerNotVerified -> EnableReport.Failed("server_not_verified")
    AutoEnableOutcome.NeedsSetup -> EnableReport.Failed(ENABLE_CODE_NEEDS_SETUP)
    AutoEnableOutcome.TurnedOff -> EnableReport.Failed("turned_off_at_hub")
    AutoEnableOutcome.Failed -> EnableReport.Failed("failed")
}

/**
 * The remote transition an honoured poll produced — null when there is none. A turn-on counts
 * only once enabling succeeded, a turn-off only once the exposure was torn down.
 */
internal fun remoteTransition(
    desired: DesiredAction,
    enable: AutoEnableOutcome,
    exposure: ExposureReconcile?,
    requestedBy: String?,
): RemoteTransition? = when {
    // Adopt never counts as a transition, and HonourOn counts only when the outcome is Enabled.
    desired == DesiredAction.HonourOn && enable == AutoEnableOutcome.Enabled ->
        RemoteTransition(true, requestedBy)
    // A null or non-ToreDown exposure gives no turn-off transition.
    desired == DesiredAction.HonourOff && exposure is ExposureReconcile.ToreDown ->
        RemoteTransition(false, requestedBy)
    else -> null
}
