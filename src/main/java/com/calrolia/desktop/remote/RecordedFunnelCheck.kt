package com.calrolia.desktop.remote

/**
 * The outcome of checking whether the recorded funnel service records still resolve
 * to this host.
 */
enum class RecordedFunnelCheck {
    /** Recorded, and every recorded name still resolves to this host. */
    Present,

    /** Recorded, but a recorded name no longer resolves to this host. */
    Missing,

    /** Nothing recorded yet, so nothing can be checked. */
    Unknown;

    /** Only a missing record calls for re-lighting. */
    val needsRelight: Boolean
        get() = this == Missing
}
