/*
 * Snapshot of the Tailscale backend state, with nullable tailnet, DNS name and node ID fields.
 */
package com.calrolia.desktop.remote

data class TailscaleStatus(
    val backend: TailscaleBackend,
    val tailnet: String?,
    val dnsName: String?,
    val nodeId: String?,
) {
    val isRunning get() = backend == TailscaleBackend.Running
}
