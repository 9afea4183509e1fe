package com.calrolia.desktop.remote

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

val FUNNEL_PORTS = listOf(443, 8443, 10000)

val JSON = Json { ignoreUnknownKeys = true }

/**
 * Which of Tailscale's funnel ports are currently published to the
 * loopback [jellyfinPort].
 */
fun parseOwnFunnelPorts(json: String, jellyfinPort: Int): Set<Int>? =
    parseOwnFunnelPorts(json, setOf(jellyfinPort))

/**
 * Which of Tailscale's funnel ports are currently published to one of
 * [targetPorts] on this machine's loopback. Returns null when the
 * status JSON cannot be read as an object.
 */
fun parseOwnFunnelPorts(json: String, targetPorts: Set<Int>): Set<Int>? {
    val root = runCatching { JSON.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
    // No Web block means nothing is served; a port only counts when
    // AllowFunnel marks it true.
    val webConfigs = root["Web"]?.getObj() ?: return emptySet()
    val funnelByWebConfig = root["AllowFunnel"]?.getObj()
    return webConfigs.entries.mapNotNull { (hostPort, webConfig) ->
        val port = hostPort.substringAfterLast(':', "").toIntOrNull() ?: return@mapNotNull null
        if (port !in FUNNEL_PORTS) return@mapNotNull null
        if (funnelByWebConfig?.get(hostPort)?.getBool() != true) return@mapNotNull null
        // Only the root path's Proxy handler is checked. Any other path or handler kind leaves the
        // port out.
        val handler = webConfig.getObj()
            ?.get("Handlers")?.getObj()
            ?.get("/")?.getObj()
            ?.get("Proxy")?.getStr()
            ?: return@mapNotNull null
        if (proxiesToLoopback(handler, targetPorts)) port
        else null
    }.toSet()
}

private fun proxiesToLoopback(proxy: String, targetPorts: Set<Int>): Boolean {
    val uri = runCatching { URI(if ("://" in proxy) proxy else "http://$proxy") }.getOrNull()
        ?: return false
    // URI reports -1 when no port is given, so a proxy that names no port does not match a real
    // target port.
    if (uri.port !in targetPorts) return false
    // Only loopback names count. Any other host, even an address of this machine, is not a target.
    return when (uri.host?.lowercase()) {
        "127.0.0.1", "localhost", "::1", "[::1]" -> true
        else -> false
    }
}

fun JsonElement.getStr(): String? = (this as? JsonPrimitive)?.contentOrNull

fun JsonElement.getObj(): JsonObject? = this as? JsonObject

fun JsonElement.getBool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull

/**
 * Candidate winget locations in preference order: the per-user App
 * Execution Alias, then winget.exe in each PATH entry, then the bare
 * name for PATH resolution.
 */
fun wingetCandidates(
    localAppData: String? = System.getenv("LOCALAPPDATA"),
    path: String? = System.getenv("PATH"),
): List<String> = buildList {
    localAppData
        ?.takeIf { it.isNotBlank() }
        ?.let { add(windowsPath(it, "Microsoft\\WindowsApps\\winget.exe")) }

    (path ?: "")
        .split(WINDOWS_PATH_SEPARATOR)
        .filter { it.isNotBlank() }
        .forEach { entry -> add(windowsPath(entry, "winget.exe")) }

    // distinct keeps the first occurrence, so a PATH entry repeating WindowsApps keeps its earlier
    // position.
    add("winget")
}.distinct()

private const val WINDOWS_PATH_SEPARATOR = ";"

/**
 * Trailing separators are trimmed so C:\Tools\ and C:\Tools both give C:\Tools\winget.exe, which
 * lets distinct merge them.
 */
private fun windowsPath(directory: String, leaf: String): String =
    "${directory.trimEnd('\\', '/')}\\$leaf"
