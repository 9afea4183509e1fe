/*
 * Serves the set-up steps: discovery runs JvmDiscovery, while choosing a server and signing in
 * with a password go straight to the controller.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.setup.JvmDiscovery
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.SetupFlow

/** The Jellyfin set-up steps, kept by [setup]. */
class JellyfinSetupFlow(private val setup: SetupController) : SetupFlow {
    override suspend fun discoverServers(): List<DiscoveredServer> = JvmDiscovery.discover()

    override suspend fun selectServer(address: String) = setup.selectServer(address)

    override suspend fun signInWithPassword(user: String, password: String) = setup.signIn(user, password)
}
