package com.calrolia.tv.library.admin

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the latest-versions document at [url]: a JSON object whose entries are either a version string
 * (`"jellyfin": "10.10.7"`) or an object with a `version` (`"windows": {"version": "1.4.2", …}`).
 */
class HttpLatestVersions(
    private val url: String,
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build(),
) {
    /** The versions, or null when the document can't be fetched or holds none. */
    suspend fun fetch(): LatestVersions? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(url).header("Accept", "application/json").get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else parse(response.body.string())
            }
        }.getOrNull()
    }

    internal fun parse(text: String): LatestVersions? {
        val root = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        val versions = root.mapNotNull { (name, value) ->
            val version = when (value) {
                is JsonPrimitive -> value.takeIf { it.isString }?.contentOrNull
                is JsonObject -> (value["version"] as? JsonPrimitive)?.contentOrNull
                else -> null
            }
            version?.trim()?.takeIf { VERSION.matches(it) }?.let { name to it }
        }.toMap()
        return versions.takeIf { it.isNotEmpty() }?.let(::LatestVersions)
    }

    private companion object {
        /** A dotted version, optionally with a leading v and a suffix: other strings (urls, hashes) are not versions. */
        val VERSION = Regex("v?\\d+(\\.\\d+)*([-+.][0-9A-Za-z.-]+)?")
    }
}
