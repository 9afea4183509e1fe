package com.calrolia.desktop.companion

import androidx.compose.runtime.internal.StabilityInferred

/**
 * The live companion objects: the reconciler, the claim endpoint, and the LAN port in use.
 */
@StabilityInferred(parameters = 0)
class Companion(
    val loop: ReconcileLoop,
    val claimServer: ClaimServer,
    val lanPort: Int,
)
