package com.calrolia.desktop.remote

/**
 * Backend states reported by the local Tailscale daemon.
 */
enum class TailscaleBackend {
    /**
     * NoState is a state the daemon reports, unlike the Unknown fallback.
     */
    NoState,

    NeedsLogin,

    Starting,

    Stopped,

    Running,

    /** Any state not modelled above. */
    Unknown,
}
