package com.calrolia.desktop.remote

/**
 * Result of one reissue sweep tick: the branch that ran, plus the per-plan counts when a
 * pass ran.
 */
data class ReissueSweep(
    val outcome: ReissueSweepOutcome,
    val pending: Int = 0,
    val fulfilled: Int = 0,
    val lapsed: Int = 0,
)
