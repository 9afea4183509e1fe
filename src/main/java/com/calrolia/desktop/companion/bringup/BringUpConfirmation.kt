package com.calrolia.desktop.companion.bringup

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The operator's consent to **this exact plan**, identified by the plan's fingerprint.
 */
@StabilityInferred(parameters = 1)
class BringUpConfirmation private constructor(
    val planFingerprint: String,
) {

    /**
     * With a private constructor, a confirmation can only come from a plan's own fingerprint.
     */
    companion object {

        /** Consent bound to the fingerprint of [plan]. */
        fun of(plan: BringUpPlan): BringUpConfirmation = BringUpConfirmation(plan.fingerprint)
    }
}
