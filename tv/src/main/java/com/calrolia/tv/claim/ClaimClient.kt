package com.calrolia.tv.claim

import com.calrolia.tv.data.AppPrefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Claims a companion over its LAN claim server. The companion adopts the Jellyfin server this app is
 * signed in to: the admin token stands in for a username and password, and the companion's own view of the
 * server address (from its status) is preferred over this app's. Network faults are thrown to the caller.
 */
class ClaimClient(
    private val prefs: AppPrefs,
    private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(CLAIM_TIMEOUT_S, TimeUnit.SECONDS).build(),
) {
    /**
     * Claims the companion at [baseUrl] with claim [code], handing over admin [token]. [replace] lets the
     * companion take over a server that has already been set up.
     */
    suspend fun claim(baseUrl: String, token: String, code: String, replace: Boolean): ClaimAttempt =
        withContext(Dispatchers.IO) {
            val connection = prefs.connection()
            val status = getJson(http, baseUrl, PATH_STATUS, null)
            val serverUrl = (status?.get("server") as? JsonObject)?.str("url") ?: connection?.serverUrl.orEmpty()
            val body = buildJsonObject {
                put("claimCode", code)
                put("jellyfinUrl", serverUrl)
                put("adminToken", token)
                connection?.userId?.let { put("adminUserId", it) }
                put("allowConfiguredServer", replace)
                putJsonArray("reachableLibraries") { prefs.reachableLibraries().forEach { add(JsonPrimitive(it)) } }
            }
            val request = Request.Builder().url(baseUrl.trimEnd('/') + PATH_CLAIM)
                .post(body.toString().toRequestBody(JSON_TYPE)).build()
            http.newCall(request).execute().use { response ->
                val json = runCatching { Json.parseToJsonElement(response.body.string()).jsonObject }.getOrNull()
                if (response.isSuccessful && json != null) {
                    ClaimAttempt.Claimed(
                        companionId = json.str("companionId").orEmpty(),
                        claimToken = json.str("claimToken") ?: error("The companion did not hand out a claim token."),
                        claimedAt = json.str("claimedAt").orEmpty(),
                        homeServerId = json.str("homeServerId"),
                        why = json.str("why").orEmpty(),
                    )
                } else {
                    refusal(response.code, json)
                }
            }
        }

    internal companion object {
        const val PATH_STATUS = "/calrolia/status"
        const val PATH_CLAIM = "/calrolia/claim"
        const val CLAIM_TIMEOUT_S = 180L
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        /** The claim server's typed error, or a plain one when the answer carries none. */
        fun refusal(status: Int, json: JsonObject?): ClaimAttempt.Refused {
            val error = json?.get("error") as? JsonObject
            return ClaimAttempt.Refused(
                status = status,
                code = error?.str("code") ?: "http_$status",
                message = error?.str("message") ?: "The Calrolia companion answered with an error ($status).",
            )
        }

        /** GET [path] under [baseUrl] as a JSON object; null when the answer is not one. */
        fun getJson(http: OkHttpClient, baseUrl: String, path: String, bearer: String?): JsonObject? {
            val request = Request.Builder().url(baseUrl.trimEnd('/') + path)
                .apply { bearer?.let { header("Authorization", "Bearer $it") } }.get().build()
            return http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null
                else runCatching { Json.parseToJsonElement(response.body.string()).jsonObject }.getOrNull()
            }
        }

        fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }
}
