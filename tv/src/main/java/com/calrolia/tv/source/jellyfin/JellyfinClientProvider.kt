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
import org.jellyfin.sdk.api.client.HttpMethod
import org.jellyfin.sdk.api.client.RawResponse
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.exception.TimeoutException
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.serializer.toUUID

/** An API client and the user it acts for. */
internal class JellyfinSession(val api: ApiClient, val userId: UUID)

/**
 * Hands out the Jellyfin session for the current transport: the stored connection at home, the paired
 * funnel host away from home. The away route is used only while [entitlementActive] says so, read on
 * every new session. Away, a request refused as signed out (401) runs [heal], and one whose funnel address
 * doesn't answer runs [addressMoved]; when that helped, the request runs once more on a fresh session.
 */
class JellyfinClientProvider(
    private val jellyfin: Jellyfin,
    internal val prefs: AppPrefs,
    private val classifier: TransportClassifier,
    /** True when a fresh scoped sign-in was kept; the cached session is then dropped here. */
    private val heal: suspend () -> Boolean = { false },
    /** True when the away address moved; it drops this provider's cached session itself. */
    private val addressMoved: suspend (JellyfinClientProvider) -> Boolean = { false },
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
            return JellyfinSession(AwayApi(api), userId)
        }
        connection ?: error(if (away != null) AWAY_NEEDS_PLAN else NOT_SET_UP)
        return JellyfinSession(api(connection.serverUrl, connection.accessToken), connection.userId.toUUID())
    }

    /** The away route's client: [heal] or [addressMoved] and one more try, as the class says. */
    private inner class AwayApi(val direct: ApiClient) : ApiClient() {
        override val baseUrl get() = direct.baseUrl
        override val accessToken get() = direct.accessToken
        override val clientInfo get() = direct.clientInfo
        override val deviceInfo get() = direct.deviceInfo
        override val httpClientOptions get() = direct.httpClientOptions
        override val webSocket get() = direct.webSocket

        override fun update(baseUrl: String?, accessToken: String?, clientInfo: ClientInfo, deviceInfo: DeviceInfo) =
            direct.update(baseUrl, accessToken, clientInfo, deviceInfo)

        override suspend fun request(
            method: HttpMethod,
            pathTemplate: String,
            pathParameters: Map<String, Any?>,
            queryParameters: Map<String, Any?>,
            requestBody: Any?,
        ): RawResponse {
            suspend fun send(api: ApiClient) = api.request(method, pathTemplate, pathParameters, queryParameters, requestBody)
            try {
                return send(direct)
            } catch (e: InvalidStatusException) {
                if (e.status != 401 || !heal()) throw e
                reset()
            } catch (e: TimeoutException) {
                if (!addressMoved(this@JellyfinClientProvider)) throw e
            }
            return session().api.let { send(if (it is AwayApi) it.direct else it) }
        }
    }

    private companion object {
        const val NOT_SET_UP = "Calrolia is not connected to a server yet."
        const val AWAY_NEEDS_PLAN = "Watching away from home needs an active Calrolia plan."
    }
}

/** A server id in the form the server writes it (32 hex digits). */
internal fun UUID.wire(): String = toString().replace("-", "")
