package com.calrolia.desktop

import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.MediaSourceBundle

/**
 * Discover servers. Asks the wizard source's setup flow for the servers it can find and returns them.
 */
internal class DiscoverServers(private val wizardSource: MediaSourceBundle) : suspend () -> List<DiscoveredServer> {
    /**
     * Always runs the scan; the discovery flag is not checked here, unlike
     * DiscoverServersIfEnabled.
     */
    override suspend fun invoke(): List<DiscoveredServer> = wizardSource.setupFlow.discoverServers()
}
