package com.calrolia.desktop.remote.tailscale

/** Whether tailscaled was answering, had to be started, or did not answer. */
enum class TailscaledState {
    Answering,

    /**
     * Kept apart from Answering so callers can tell the daemon needed starting.
     */
    Started,

    NotAnswering,
}
