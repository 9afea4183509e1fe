package com.calrolia.desktop

import com.calrolia.tv.setup.JvmDiscovery
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.MediaSourceBundle

// Returns no servers when JVM discovery is switched off.
internal fun GatedServerDiscovery(wizardSource: MediaSourceBundle): suspend () -> List<DiscoveredServer> = {
    if (JvmDiscovery.isOff()) emptyList() else wizardSource.setupFlow.discoverServers()
}
