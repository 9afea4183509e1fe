/*
 * Offer to keep running, with its callback and whether it is already on.
 */
package com.calrolia.desktop

class KeepRunningOffer(
    val alreadyKeepingRunning: Boolean,
    val onKeepRunning: () -> Unit,
)
