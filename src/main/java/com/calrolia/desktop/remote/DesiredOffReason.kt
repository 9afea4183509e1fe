package com.calrolia.desktop.remote

/**
 * Why `desired_ingress` is being honoured as OFF, as reported to the hub. Each value names which
 * trigger fired.
 */
enum class DesiredOffReason {
    /** The owner turned the remote off. */
    OwnerTurnedOff,
    /** There is no session to host under. */
    NoSession,
    /** A session was rejected. */
    SessionRejected,
    /** The hub rejected the poll. */
    HubPollRejected,
    /** No server is configured. */
    NoServerConfigured,
    /** The control plane is off. */
    ControlPlaneOff,
    /** There is no live row. */
    NoLiveRow,
}
