package com.calrolia.desktop.companion

import com.calrolia.desktop.companion.bringup.BringUpPlan

/** The result of planning a request. Exactly one variant applies. */
sealed interface PlanOutcome {
    /** A validated plan. */
    data class Planned(val plan: BringUpPlan) : PlanOutcome

    /** The request itself is malformed. */
    data class BadRequest(val why: String) : PlanOutcome

    /** The request was refused. */
    data class Refused(val why: String) : PlanOutcome

    /** The companion cannot take the request right now. */
    data object Busy : PlanOutcome

    /** Planning is not available in this companion; [why] says why. */
    data class NotAvailable(val why: String) : PlanOutcome
}
