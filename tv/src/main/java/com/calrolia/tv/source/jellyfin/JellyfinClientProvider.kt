package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.source.funnelBaseUrl
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.serializer.toUUID

/** An API client and the user it acts for. */
internal class JellyfinSession(val api: ApiClient, val userId: UUID)

/**
 * Hands out the Jellyfin session for the current transport: the stored connection at home, the paired
 * funnel host away from home. The away route is used only while [entitlementActive] says so, read on
 * every new session.
 */
class JellyfinClientProvider(
    private val jellyfin: Jellyfin,
    internal val prefs: AppPrefs,
    private val classifier: TransportClassifier,
    private val entitlementActive: suspend () -> Boolean,
) {
    private val lock = Mutex()
    private var cached: JellyfinSession? = null

    /** The session for the current transport, opened on first use after a [reset]. */
    internal suspend fun session(): JellyfinSession = lock.withLock { cached ?: open().also { cached = it } }

    /** A session on the stored connection itself, for the owner's server administration. */
    internal suspend fun ownerSession(): JellyfinSession {
        val connection = prefs.connection() ?: error(NOT_SET_UP)
        return JellyfinSession(api(connection.serverUrl, connection.accessToken), connection.userId.toUUID())
    }

    /** A client for [baseUrl]; [deviceId] names a session of its own, else this install's device. */
    internal suspend fun api(baseUrl: String, token: String?, deviceId: String? = null): ApiClient =
        jellyfin.createApi(baseUrl, token, deviceInfo = DeviceInfo(id = deviceId ?: prefs.deviceId(), name = deviceName()))

    /** Drops the cached session, so the next call routes by the current transport. */
    suspend fun reset() = lock.withLock { cached = null }

    private suspend fun open(): JellyfinSession {
        val connection = prefs.connection()
        val away = prefs.remoteAccess()
        if (away != null && (connection == null || classifier.current == Transport.REMOTE) && entitlementActive()) {
            val api = api(funnelBaseUrl(away.hostname), away.token)
            val userId = away.userId?.toUUID() ?: api.userApi.getCurrentUser().content.id
            return JellyfinSession(api, userId)
        }
        connection ?: error(if (away != null) AWAY_NEEDS_PLAN else NOT_SET_UP)
        return JellyfinSession(api(connection.serverUrl, connection.accessToken), connection.userId.toUUID())
    }

    private companion object {
        const val NOT_SET_UP = "Calrolia is not connected to a server yet."
        const val AWAY_NEEDS_PLAN = "Watching away from home needs an active Calrolia plan."
    }
}

/** A server id in the form the server writes it (32 hex digits). */
internal fun UUID.wire(): String = toString().replace("-", "")
