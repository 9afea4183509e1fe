package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.tv.data.AppPrefs

/**
 * Drives the remote-access enable flows.
 *
 * @param prefs App preferences; holds the banked [HubYield] and the stored connection.
 * @param tailscale Tailscale CLI facade used to read Funnel state.
 * @param hubKind Platform discriminator; only [HubKind.Desktop] consults the banked yield.
 */
class RemoteEnableController(
    private val prefs: AppPrefs,
    private val tailscale: TailscaleCli,
    private val hubKind: HubKind = HubKind.Desktop,
) {

    /** The banked hub yield; a failed read counts as no stored value. */
    private suspend fun bankedYield(): HubYield =
        HubYield.of(runCatching { prefs.hubYield() }.getOrNull())

    /**
     * True when this is the desktop hub and the banked yield says it has yielded to a Companion.
     * Other hub kinds never consult the banked yield.
     */
    private suspend fun stoodDownForCompanion(): Boolean =
        hubKind == HubKind.Desktop && bankedYield() is HubYield.Yielded

    /**
     * The Funnel ports calrolia owns among its target ports. Null when the target ports are unknown
     * or the Funnel status can't be read, so callers don't act on an empty set from a failed read.
     */
    private suspend fun ownedFunnelPorts(): Set<Int>? = funnelTargetPorts()
        ?.let { ports -> runCatching { tailscale.calroliaFunnelPorts(ports) }.getOrNull() }

    /** Ports calrolia may touch. */
    private suspend fun funnelTargetPorts(): Set<Int>? = storedFunnelTargetPorts()

    /**
     * Ports calrolia may touch, paired with whether they are driven via the bridge: true when no
     * usable server URL is stored, otherwise whatever [viaBridge] reports for that URL.
     */
    private suspend fun funnelTargets(): FunnelTargets? =
        run {
            // A throwing connection read, a missing connection and a blank URL all become null
            // here, so each is treated the same as having no stored server.
            val serverUrl = runCatching { prefs.connection()?.serverUrl }.getOrNull()
                ?.takeIf(String::isNotBlank)
            // Unknown target ports make the whole result null rather than an empty set. With no
            // usable URL, the || short-circuits, so viaBridge is never called and the bridge is
            // assumed.
            storedFunnelTargetPorts()?.let { ports -> FunnelTargets(ports, serverUrl == null || viaBridge(serverUrl)) }
        }
}
