package com.calrolia.desktop.companion

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads facts from the co-located companion server over its public `/System/Info/Public`, without any
 * credential. The default is the fixed loopback `http://127.0.0.1:8096`; [JELLYFIN_URL_ENV] overrides it.
 */
object CompanionServerProbe {
    const val JELLYFIN_URL_ENV = "CALROLIA_JELLYFIN_URL"

    /** The fixed co-located loopback companion. */
    const val DEFAULT_JELLYFIN_URL = "http://127.0.0.1:8096"

    /**
     * The connect and read timeouts are each bounded separately by this value.
     */
    private const val TIMEOUT_MS = 3_000
    private val JSON = Json { ignoreUnknownKeys = true }

    /** Resolve where the co-located companion is, using the default sidecar mode. */
    fun defaultUrl(env: (String) -> String? = System::getenv): String = defaultUrl(env, DEFAULT_SIDECAR_MODE)

    /** Resolve where the co-located companion is: a non-blank env override, else the mode's server URL. */
    fun defaultUrl(
        env: (String) -> String?,
        mode: SidecarMode,
    ): String = env(JELLYFIN_URL_ENV)?.trim()?.takeIf { it.isNotBlank() } ?: mode.coLocatedServerUrl

    /**
     * The server's identity + wizard flag from `/System/Info/Public`. An unreachable or unparseable
     * server yields `ServerFacts(reachable = false, …)`. `startupWizardCompleted` is a `Boolean?` —
     * `null` when the field is absent.
     */
    fun facts(baseUrl: String?): ClaimServer.ServerFacts {
        // A null or blank base URL never touches the network and reports no URL.
        val root = baseUrl?.takeIf { it.isNotBlank() }
            ?: return ClaimServer.ServerFacts(reachable = false, url = null)
        val body = read("${root.trimEnd('/')}/System/Info/Public")
            ?: return ClaimServer.ServerFacts(reachable = false, url = root)
        // Malformed JSON, or valid JSON that is not an object (such as an array), is reported as
        // unreachable with the URL kept.
        val obj: JsonObject = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return ClaimServer.ServerFacts(reachable = false, url = root)
        return ClaimServer.ServerFacts(
            reachable = true,
            url = root,
            serverId = obj.field("Id")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
            serverName = obj.field("ServerName")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
            startupWizardCompleted = obj.field("StartupWizardCompleted")?.jsonPrimitive?.booleanOrNull,
            productName = obj.field("ProductName")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
        )
    }

    // Jellyfin's DTO is PascalCase; key lookup is case-insensitive.
    private fun JsonObject.field(name: String): JsonElement? =
        keys.firstOrNull { it.equals(name, ignoreCase = true) }?.let { get(it) }

    /**
     * Open-for-setup fact: the server is reachable and reports its startup wizard as not completed.
     * An absent wizard flag counts as not open.
     */
    fun openForSetup(facts: ClaimServer.ServerFacts): Boolean =
        facts.reachable &&
            facts.startupWizardCompleted == false

    /**
     * Calls `/Startup/Configuration` unauthenticated and reads only the status code: `true` when the
     * status is below 500, `false` otherwise. `null` when unknowable (timeout/IO).
     */
    fun startupAccepting(baseUrl: String?): Boolean? {
        val root = baseUrl?.takeIf { it.isNotBlank() } ?: return null
        val status = status("${root.trimEnd('/')}/Startup/Configuration") ?: return null
        // Any reply below 500 counts as accepting. For example, 401 or 404 yields true, while 500
        // or 503 yields false.
        return status < 500
    }

    /**
     * Any failure, including a malformed URL, yields null instead of a status code.
     */
    private fun status(spec: String): Int? = runCatching {
        val connection = URL(spec).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.requestMethod = "GET"
        // Redirects are not followed. A 3xx counts as unreachable in read, but as accepting in
        // status because it is below 500.
        connection.instanceFollowRedirects = false
        try {
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    private fun read(spec: String): String? = runCatching {
        val connection = URL(spec).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = false
        // If reading the status throws, the connection is closed before the error propagates, and
        // the outer runCatching turns it into null.
        val ok = try {
            connection.responseCode in 200..299
        } catch (t: Throwable) {
            connection.disconnect()
            throw t
        }
        if (!ok) {
            runCatching { connection.errorStream?.use { it.readBytes() } } // drain the error body before disconnecting
            connection.disconnect()
            null
        } else {
            // A failed body read closes the connection and rethrows, so facts sees null.
            try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (t: Throwable) {
                connection.disconnect()
                throw t
            }
        }
    }.getOrNull()
}
