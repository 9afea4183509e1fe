package com.calrolia.desktop.remote

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Ports Tailscale Funnel can expose. */
val FUNNEL_PORTS: List<Int> = listOf(443, 8443, 10000)

internal val JSON = Json { ignoreUnknownKeys = true }

/**
 * Returns the funnel-enabled ports whose root handler proxies to the local Jellyfin port.
 * Null when the JSON can't be parsed as an object; empty when there is no "Web" section.
 */
fun parseOwnFunnelPorts(json: String, jellyfinPort: Int): Set<Int>? {
    // Malformed JSON or a non-object root gives null, so callers can tell unreadable input from no
    // ports.
    val root = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
    val web = root["Web"]?.obj ?: return emptySet()
    val allowFunnel = root["AllowFunnel"]?.obj
    return web.entries.mapNotNull { (hostPort, handlers) ->
        val port = hostPort.substringAfterLast(':', "").toIntOrNull() ?: return@mapNotNull null
        if (port !in FUNNEL_PORTS) return@mapNotNull null
        // A missing AllowFunnel section or a non-true value excludes the port.
        if (allowFunnel?.get(hostPort)?.bool != true) return@mapNotNull null
        val proxy = handlers.obj?.get("Handlers")?.obj?.get("/")?.obj?.get("Proxy")?.str
        port.takeIf { proxy != null && proxiesToLoopback(proxy, jellyfinPort) }
    }.toSet()
}

private fun proxiesToLoopback(proxy: String, jellyfinPort: Int): Boolean {
    // Proxy targets may be given without a scheme, e.g. "127.0.0.1:8096".
    val uri = runCatching { URI(if ("://" in proxy) proxy else "http://$proxy") }.getOrNull() ?: return false
    // URI.port is -1 when no port is given, so a target without a port never matches.
    if (uri.port != jellyfinPort) return false
    val host = uri.host?.lowercase() ?: return false
    // Both bracketed and bare forms of the IPv6 loopback are accepted.
    return host == "127.0.0.1" || host == "localhost" || host == "::1" || host == "[::1]"
}

internal val JsonElement.str: String?
    get() = (this as? JsonPrimitive)?.contentOrNull

internal val JsonElement.obj: JsonObject?
    get() = this as? JsonObject

private val JsonElement.bool: Boolean?
    get() = (this as? JsonPrimitive)?.booleanOrNull
