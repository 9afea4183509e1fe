package com.calrolia.tv.source

/** A server found on the home network. */
data class DiscoveredServer(val id: String, val name: String, val address: String)

/** The set-up steps of a source: find a server, choose it, sign in. */
interface SetupFlow {
    suspend fun discoverServers(): List<DiscoveredServer>

    /** Chooses the server at [address]; throws when it does not answer as a server. */
    suspend fun selectServer(address: String)

    /** Signs in to the chosen server and keeps the connection; throws on failure. */
    suspend fun signInWithPassword(user: String, password: String)
}
