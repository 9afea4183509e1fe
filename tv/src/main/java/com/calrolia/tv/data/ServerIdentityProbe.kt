package com.calrolia.tv.data

import com.calrolia.tv.server.ServerIdentity

/** Asks a server who it is; the stored server's id is kept up to date from the answer. */
class ServerIdentityProbe(private val prefs: AppPrefs) {

    /** The identity [serverUrl] reports; throws when it does not answer. */
    suspend fun refresh(serverUrl: String): ServerIdentity {
        val info = fetchPublicServerInfo(serverUrl)
        val stored = prefs.connection()
        if (info.id != null && stored != null && sameServerUrl(stored.serverUrl, serverUrl) && stored.serverId != info.id) {
            prefs.saveServerId(info.id)
        }
        return ServerIdentity(info.id, info.name, info.version, info.productName)
    }

    private fun sameServerUrl(a: String, b: String) = a.trimEnd('/').equals(b.trimEnd('/'), ignoreCase = true)
}
