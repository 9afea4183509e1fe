package com.calrolia.desktop

/**
 * Carries the current keep-running flag and the callback to request it.
 */
internal class KeepRunningOffer(
    val alreadyKeepingRunning: Boolean,
    val onKeepRunning: () -> Unit,
)
