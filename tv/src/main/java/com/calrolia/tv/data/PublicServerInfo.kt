/*
 * Fetches a server's unauthenticated public info on the IO dispatcher and maps four JSON fields
 * into PublicServerInfo. A non-success status, or a body that is not a JSON object, throws instead
 * of returning.
 */
package com.calrolia.tv.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** A server's unauthenticated `/System/Info/Public` answer. */
internal data class PublicServerInfo(val id: String?, val name: String?, val version: String?, val productName: String?)

/** Reads [baseUrl]'s public system info within [timeoutMs]; throws when it does not answer with it. */
internal suspend fun fetchPublicServerInfo(baseUrl: String, timeoutMs: Long = 5_000): PublicServerInfo = withContext(Dispatchers.IO) {
    /**
     * callTimeout bounds the whole call, from connecting to reading the body, rather than each
     * phase separately. A new client is built on every call.
     */
    val client = OkHttpClient.Builder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
    /**
     * Trimming trailing slashes makes "host/" and "host" both yield a single slash before the
     * path.
     */
    val request = Request.Builder().url(baseUrl.trimEnd('/') + "/System/Info/Public").build()
    client.newCall(request).execute().use { response ->
        check(response.isSuccessful) { "The server answered ${response.code}." }
        val json = Json.parseToJsonElement(response.body.string()).jsonObject
        // A missing key or a JSON null gives null, while an object or array under the key throws
        // from jsonPrimitive.
        fun text(key: String) = json[key]?.jsonPrimitive?.contentOrNull
        PublicServerInfo(text("Id"), text("ServerName"), text("Version"), text("ProductName"))
    }
}
