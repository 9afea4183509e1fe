package com.calrolia.desktop.remote

/** Snapshot of tailscale state at a moment in time. */
public data class TailscaleStatus(
    public val backend: TailscaleBackend,
    public val tailnet: String?,
    public val dnsName: String?,
    public val nodeId: String?,
) {
    /**
     * True only for Running. Every other backend state reads false.
     */
    public val isRunning: Boolean get() = backend == TailscaleBackend.Running
}
