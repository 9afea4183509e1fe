package com.calrolia.desktop.remote

/**
 * Map a [HubRefusal] to a headless-path [AutoEnableOutcome].
 */
fun HubRefusal.headlessOutcome(): AutoEnableOutcome = when (this) {
    // Serving the wrong node, or no server id to check against.
    HubRefusal.ServerIdMismatch, HubRefusal.NoStoredServerId -> AutoEnableOutcome.ServerNotVerified
    // Not on our tailnet / no server / unreachable.
    HubRefusal.NoServer, HubRefusal.NotPrivate, HubRefusal.Unresolvable,
    HubRefusal.Unreachable,
    -> AutoEnableOutcome.NotColocated
}

/** Whether this refusal makes the exposure converge down. */
val HubRefusal.convergesDown: Boolean
    get() = this == HubRefusal.ServerIdMismatch || this == HubRefusal.NotPrivate
