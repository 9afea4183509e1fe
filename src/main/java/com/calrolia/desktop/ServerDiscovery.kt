/*
 * Exposes the wizard source's server discovery as a suspend function value; unlike
 * GatedServerDiscovery, it never checks JvmDiscovery.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.MediaSourceBundle

internal fun ServerDiscovery(wizardSource: MediaSourceBundle): suspend () -> List<DiscoveredServer> =
    { wizardSource.setupFlow.discoverServers() }
