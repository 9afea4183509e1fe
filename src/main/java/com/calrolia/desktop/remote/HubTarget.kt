package com.calrolia.desktop.remote

import java.net.InetAddress

/**
 * The resolved decision of *where the Jellyfin backend a DISPLAY device streams from
 * lives*, and therefore whether the hub needs the [LanBridge] network mode.
 *
 * [LanBridge] is the only target that needs the bridge; [Colocated] is served over
 * loopback, and [Refused] carries the [HubRefusal] explaining why no byte path exists.
 */
sealed interface HubTarget {

    /**
     * The Jellyfin server runs on this host.
     * @property jellyfinPort the Jellyfin HTTP port to reclaim.
     */
    data class Colocated(
        val jellyfinPort: Int,
    ) : HubTarget

    /**
     * The Jellyfin server lives on another machine on the LAN, so its bytes have to be
     * bridged.
     * @property host the Jellyfin host we're streaming FROM — what the user sees in status.
     * @property jellyfinPort the Jellyfin HTTP port the bridge forwards to.
     * @property address the address the Jellyfin server is reached at.
     */
    data class LanBridge(
        val host: String,
        val jellyfinPort: Int,
        val address: InetAddress,
    ) : HubTarget

    /** No byte path is possible; [reason] decides the message. */
    data class Refused(val reason: HubRefusal) : HubTarget

    /** True iff this target needs the `lan_bridge` network mode. */
    val needsBridge: Boolean get() = this is LanBridge
}
