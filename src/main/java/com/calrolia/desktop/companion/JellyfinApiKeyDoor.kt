package com.calrolia.desktop.companion

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Mint and reclaim a Jellyfin API key, using an administrator credential.
 */
object JellyfinApiKeyDoor {

    /** What the server said about its key list, since "the server has no keys" and "this build cannot read the keys" are not the same fact. */
    sealed interface Door {
        data class Present(val keys: List<ApiKey>) : Door
        data class Absent(val status: Int) : Door
        data class Unknown(val why: String) : Door
    }

    data class ApiKey(val appName: String, val token: String)

    private val JSON = Json { ignoreUnknownKeys = true }

    const val PATH = "/Auth/Keys"
    const val APP_NAME = "Calrolia away from home"
    /**
     * This limit applies to connecting and to reading separately, so one request may take about
     * ten seconds.
     */
    private const val TIMEOUT_MS = 5_000

    fun list(baseUrl: String, adminToken: String): Door {
        val answer = request("GET", baseUrl.trimEnd('/') + PATH, adminToken) ?: return Door.Unknown("the server did not answer $PATH")
        // A server without this endpoint answers 404 or 501, so that reads as "no keys here"
        // rather than as an unreadable answer.
        if (answer.code == 404 || answer.code == 501) return Door.Absent(answer.code)
        if (answer.code !in 200..299) return Door.Unknown("$PATH answered ${answer.code}")
        val root = runCatching { JSON.parseToJsonElement(answer.body).jsonObject }.getOrNull()
            ?: return Door.Unknown("$PATH answered something this build cannot read")
        val items = field(root, "Items") as? JsonArray
            ?: return Door.Unknown("$PATH answered no key list")
        // Items that are not objects, or that have a blank token, are dropped. A missing AppName
        // becomes "", which never matches a non-empty app name.
        val keys = items.mapNotNull { it as? JsonObject }.mapNotNull { item ->
            val token = field(item, "AccessToken")?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            ApiKey(appName = field(item, "AppName")?.jsonPrimitive?.contentOrNull ?: "", token = token)
        }
        return Door.Present(keys)
    }

    /**
     * Reclaim a key already minted under this app name, otherwise mint a fresh one.
     *
     * Returns null when the server will not mint, or the minted key cannot be read back.
     */
    fun mint(baseUrl: String, adminToken: String, app: String = APP_NAME): ApiKey? {
        (list(baseUrl, adminToken) as? Door.Present)?.keys
            ?.firstOrNull { it.appName.equals(app, ignoreCase = true) }
            ?.let { return it }

        // URLEncoder uses form encoding, so the default name goes out as "Calrolia+away+from+home".
        val answer = request("POST", baseUrl.trimEnd('/') + PATH + "?app=" + URLEncoder.encode(app, "UTF-8"), adminToken)
            ?: return null
        // The POST body is never read, so success depends only on the status code.
        if (answer.code !in 200..299) return null

        // The token is read back from the list the server keeps.
        return (list(baseUrl, adminToken) as? Door.Present)?.keys
            ?.firstOrNull { it.appName.equals(app, ignoreCase = true) }
    }

    /** True when the user behind this credential has IsAdministrator set in its policy. */
    fun usableAsAdministrator(baseUrl: String, credential: String): Boolean {
        val answer = request("GET", baseUrl.trimEnd('/') + "/Users/Me", credential) ?: return false
        if (answer.code !in 200..299) return false
        val root = runCatching { JSON.parseToJsonElement(answer.body).jsonObject }.getOrNull() ?: return false
        val policy = field(root, "Policy") as? JsonObject ?: return false
        return field(policy, "IsAdministrator")?.jsonPrimitive?.booleanOrNull == true
    }

    /** Whether a credential still opens the server; null when there is no answer or the answer says neither. */
    fun stillGood(baseUrl: String, credential: String): Boolean? =
        request("GET", baseUrl.trimEnd('/') + "/System/Info", credential)?.let {
            // Any other status, such as a 5xx or a redirect, says nothing about the credential.
            when (it.code) { in 200..299 -> true; 401, 403 -> false; else -> null }
        }

    private data class Answer(val code: Int, val body: String)

    /**
     * Any failure, such as a malformed URL, a non-HTTP scheme or a timeout, yields null instead of
     * throwing.
     */
    private fun request(method: String, spec: String, credential: String): Answer? = runCatching {
        val connection = (URL(spec).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = method
            // A redirect is returned as its 3xx code, which every caller treats as failure or as
            // unknown.
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "MediaBrowser Token=\"$credential\"")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = connection.responseCode
            // An error response may have no error stream. An unreadable body becomes "", so the
            // status code still counts.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            Answer(code, runCatching { stream?.bufferedReader()?.use { it.readText() } }.getOrNull().orEmpty())
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /** Looks a field up by name, ignoring case. */
    private fun field(obj: JsonObject, name: String): JsonElement? =
        obj.keys.firstOrNull { it.equals(name, ignoreCase = true) }?.let { obj[it] }
}
