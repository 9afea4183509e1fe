package com.calrolia.desktop

import com.calrolia.tv.setup.JvmDiscovery
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.MediaSourceBundle

/**
 * Discover servers, gated on the discovery flag: when discovery is off no scan runs and the list is empty.
 */
internal class DiscoverServersIfEnabled(private val wizardSource: MediaSourceBundle) : suspend () -> List<DiscoveredServer> {
    /**
     * The flag is read on every call, so changing it takes effect on the next invocation.
     */
    override suspend fun invoke(): List<DiscoveredServer> =
        // the flag gates discovery: off ⇒ skip the scan entirely.
        if (JvmDiscovery.isOff()) emptyList() else wizardSource.setupFlow.discoverServers()
}
