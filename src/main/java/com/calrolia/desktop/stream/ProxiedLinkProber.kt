package com.calrolia.desktop.stream

import com.calrolia.tv.data.HttpLinkProber
import com.calrolia.tv.data.LinkProber
import com.calrolia.tv.data.LinkReading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * # Probing a link that needs headers THROUGH the loopback proxy
 *
 * Probing a header-bearing link directly carries no per-request headers, so
 * the prober would only see the upstream's refusal.
 *
 * This routes the probe THROUGH a transient [LoopbackStreamProxy] so the
 * upstream request carries the given headers, while the prober itself reads
 * the proxy's local URL without any.
 */
class ProxiedLinkProber(
    private val reader: HttpLinkProber = HttpLinkProber(),
) : LinkProber {

    /**
     * Probe [url] BY SENDING [headers] upstream via a transient loopback proxy,
     * then read the real throughput through that same proxy. Returns the
     * reading, or null when the proxy could not start or the probe failed.
     * The probe never throws and always stops the proxy afterwards.
     */
    override suspend fun probe(
        url: String,
        headers: Map<String, String>,
    ): LinkReading? = withContext(Dispatchers.IO) {
        // A proxy that failed to start has nothing to stop, so this returns before the try.
        val proxy = LoopbackStreamProxy.start(url, headers) ?: return@withContext null
        try {
            // No headers here: the proxy attaches them to the upstream request, so the prober only
            // talks to the local URL.
            reader.probeBlocking(proxy.localUrlFor(url), emptyMap())
                .also {
                    println("[away] probe through the loopback proxy: served=${proxy.servedCount} upstream=${proxy.upstreamCount} status=${proxy.lastUpstreamStatus} reading=${it?.let { r -> "${r.bytes} B in ${r.transferMs} ms${if (r.budgetSpent) " (budget spent)" else ""}" } ?: "none"}")
                }
        } catch (e: Throwable) {
            // Any throwable becomes a null reading, matching a failed probe.
            null
        } finally {
            // Runs after success, null or a caught failure, so each probe's transient proxy is
            // always stopped.
            proxy.stop()
        }
    }
}
