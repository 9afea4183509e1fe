package com.calrolia.desktop.companion

import com.calrolia.desktop.remote.isPrivateLan

import java.net.InetAddress

/**
 * Whether a peer is on the home network: a loopback, link-local or private-LAN address.
 */
internal fun InetAddress.isHomeNetworkPeer(): Boolean {
    // Loopback and link-local peers count as home without the private-LAN check.
    if (isLoopbackAddress || isLinkLocalAddress) return true

    return isPrivateLan()
}
