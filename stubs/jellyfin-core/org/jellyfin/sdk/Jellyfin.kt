// Stand-in for the Jellyfin SDK's core module (org.jellyfin.sdk:jellyfin-core-jvm). The registry serves
// it only at 1.4.7, whose option defaults need classes that the served 1.8.12 api/model modules no
// longer hold, so it cannot run beside them. This keeps the core's entry points that the project
// calls and hands every request to the real api-okhttp 1.8.12 client.
package org.jellyfin.sdk

import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.ApiClientFactory
import org.jellyfin.sdk.api.client.HttpClientOptions
import org.jellyfin.sdk.api.okhttp.OkHttpFactory
import org.jellyfin.sdk.api.sockets.SocketConnectionFactory
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo

/** Who the client is, and which factories make its API clients and sockets. */
class JellyfinOptions(
    val clientInfo: ClientInfo?,
    val deviceInfo: DeviceInfo?,
    val apiClientFactory: ApiClientFactory,
    val socketConnectionFactory: SocketConnectionFactory,
) {
    class Builder {
        var clientInfo: ClientInfo? = null
        var deviceInfo: DeviceInfo? = null
        private val okHttp = OkHttpFactory()
        var apiClientFactory: ApiClientFactory = okHttp
        var socketConnectionFactory: SocketConnectionFactory = okHttp

        fun build() = JellyfinOptions(clientInfo, deviceInfo, apiClientFactory, socketConnectionFactory)
    }
}

/** Makes API clients for one server address each, with this client's identity. */
class Jellyfin(val options: JellyfinOptions) {
    val clientInfo: ClientInfo? get() = options.clientInfo
    val deviceInfo: DeviceInfo? get() = options.deviceInfo

    fun createApi(
        baseUrl: String? = null,
        accessToken: String? = null,
        clientInfo: ClientInfo? = this.clientInfo,
        deviceInfo: DeviceInfo? = this.deviceInfo,
        httpClientOptions: HttpClientOptions = HttpClientOptions(),
    ): ApiClient = options.apiClientFactory.create(
        baseUrl = baseUrl,
        accessToken = accessToken,
        clientInfo = requireNotNull(clientInfo) { "ClientInfo needs to be set" },
        deviceInfo = requireNotNull(deviceInfo) { "DeviceInfo needs to be set" },
        httpClientOptions = httpClientOptions,
        socketConnectionFactory = options.socketConnectionFactory,
    )
}

fun createJellyfin(block: JellyfinOptions.Builder.() -> Unit): Jellyfin =
    Jellyfin(JellyfinOptions.Builder().apply(block).build())
