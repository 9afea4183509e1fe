package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.PublicServerInfo
import com.calrolia.tv.data.StoredConnection
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.data.fetchPublicServerInfo
import com.calrolia.tv.data.isPrivateServerHost
import com.calrolia.tv.setup.ServerAutoDetect
import com.calrolia.tv.source.BackendKind
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.extensions.authenticateUserByName
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.DeviceInfo

/** The Jellyfin connection this app is set up with, and the libraries it shares away from home. */
class SetupController(
    private val jellyfin: Jellyfin,
    private val prefs: AppPrefs,
    private val scope: LibraryScopeRepository,
) {
    /** The server chosen in the wizard and what it said about itself. */
    @Volatile
    private var selected: Pair<String, PublicServerInfo>? = null

    suspend fun connection(): StoredConnection? = prefs.connection()

    /** The stored server's id, asked of the server when none is stored. */
    suspend fun jellyfinServerId(): String? = prefs.serverId()
        ?: prefs.connection()?.let { fetchPublicServerInfo(it.serverUrl).id }?.also { prefs.saveServerId(it) }

    /** Forgets the server connection. */
    suspend fun clearSetup() {
        selected = null
        prefs.clearConnection()
    }

    suspend fun reachableLibraries(): Set<String> = prefs.reachableLibraries()

    suspend fun saveReachableLibraries(ids: Set<String>) = prefs.saveReachableLibraries(ids)

    /** Shares exactly [ids] with away-from-home viewers on the server, then keeps them; throws when the server refuses. */
    suspend fun updateReachableLibraries(ids: Set<String>) {
        scope.applyReachableLibraries(ids)
        prefs.saveReachableLibraries(ids)
    }

    suspend fun saveRemoteControlAllowed(allowed: Boolean) = prefs.saveRemoteControlAllowed(allowed)

    /** Chooses the server at [address] once it answers as a server; a bare host gets Jellyfin's port. */
    internal suspend fun selectServer(address: String) {
        val url = serverUrlOf(address)
        selected = url to fetchPublicServerInfo(url)
    }

    /** Signs in to the chosen server and stores the connection. */
    internal suspend fun signIn(user: String, password: String) {
        val (url, info) = selected ?: error("Choose a server before signing in.")
        if (password.isBlank() && ServerAutoDetect.isCalroliaServer(info.productName)) {
            error("This server needs a password to sign in.")
        }
        val api = jellyfin.createApi(url, deviceInfo = DeviceInfo(id = prefs.deviceId(), name = deviceName()))
        val auth = api.userApi.authenticateUserByName(user, password).content
        val token = auth.accessToken ?: error("The server did not accept the sign-in.")
        val userId = auth.user?.id?.wire() ?: error("The server did not say who signed in.")
        prefs.saveConnection(url, token, userId, info.id ?: auth.serverId, BackendKind.JELLYFIN)
        prefs.saveServerAddress(url, if (isPrivateServerHost(url)) AppPrefs.SERVER_TYPE_LOCAL else AppPrefs.SERVER_TYPE_REMOTE)
    }

    private fun serverUrlOf(address: String): String {
        val trimmed = address.trim().trimEnd('/')
        require(trimmed.isNotEmpty()) { "Enter your server's address." }
        if (trimmed.contains("://")) return trimmed
        val hasPort = trimmed.substringAfterLast(']').contains(':')
        return if (hasPort) "http://$trimmed" else "http://$trimmed:$JELLYFIN_PORT"
    }

    private companion object {
        const val JELLYFIN_PORT = 8096
    }
}
