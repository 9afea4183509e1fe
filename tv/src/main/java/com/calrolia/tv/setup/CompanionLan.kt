package com.calrolia.tv.setup

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** What a companion says about itself: its id and whether it has been claimed. */
data class CompanionStatus(val companionId: String, val claimed: Boolean)

/** Talks to a Calrolia companion on the home network. */
interface CompanionLan {
    /** The companion's status at [baseUrl], or null when it does not answer as a companion. */
    suspend fun status(baseUrl: String): CompanionStatus?
}

/** [CompanionLan] over HTTP: one `GET /calrolia/status`. */
class OkHttpCompanionLan(
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build(),
) : CompanionLan {
    override suspend fun status(baseUrl: String): CompanionStatus? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(baseUrl.trimEnd('/') + "/calrolia/status").build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = Json.parseToJsonElement(response.body.string()).jsonObject
                val id = json["companionId"]?.jsonPrimitive?.contentOrNull ?: return@withContext null
                CompanionStatus(id, json["claimed"]?.jsonPrimitive?.booleanOrNull ?: false)
            }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
