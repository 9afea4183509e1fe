package com.calrolia.tv.remote

import com.calrolia.tv.settings.SettingsDevice
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The header that tells the control plane which Calrolia client calls: `X-Calrolia-Client: <client>[/<version>]`. */
fun calroliaClientHeader(client: String, version: String?): Pair<String, String> =
    CLIENT_HEADER to if (version.isNullOrBlank()) client else "$client/$version"

private const val CLIENT_HEADER = "X-Calrolia-Client"

/**
 * JSON over HTTP to the Calrolia control plane at [baseUrl]: accounts and sign-in codes, device sessions,
 * home-server records, pairing and claim codes, the remote-access switch and the hub's desired state, and the
 * plan (entitlement). Every call answers a [CpResult]; nothing throws but cancellation. Field names are snake_case.
 */
class ControlPlaneClient(
    baseUrl: String,
    private val clientHeader: Pair<String, String> = calroliaClientHeader("desktop", null),
) {
    private val base: HttpUrl? = baseUrl.trim().toHttpUrlOrNull()

    suspend fun requestCode(email: String): CpResult<Unit> =
        call("POST", listOf("auth", "code"), null, body("email" to email), null)

    /** Checks the e-mailed [code] and opens a session for this device. */
    suspend fun verify(email: String, code: String, deviceName: String, platform: String): CpResult<AccountSession> =
        call("POST", listOf("auth", "verify"), null,
            body("email" to email, "code" to code, "device_name" to deviceName, "platform" to platform), serializer())

    suspend fun signOut(sessionToken: String): CpResult<Unit> =
        call("POST", listOf("auth", "sign-out"), sessionToken, null, null)

    suspend fun accountMe(sessionToken: String): CpResult<AccountSummary> =
        call("GET", listOf("account", "me"), sessionToken, null, serializer())

    /** Deletes the account with its sessions and home-server records. */
    suspend fun deleteAccount(sessionToken: String): CpResult<Unit> =
        call("DELETE", listOf("account"), sessionToken, null, null)

    /** The account's signed-in devices; the calling session is marked current. */
    suspend fun devices(sessionToken: String): CpResult<List<SettingsDevice>> =
        when (val r = call("GET", listOf("account", "devices"), sessionToken, null, serializer<DeviceList>())) {
            is CpResult.Ok -> CpResult.Ok(r.value.devices)
            is CpResult.Error -> r
        }

    /** Signs the device session [sessionId] out; the plane refuses the calling session and protected ones. */
    suspend fun revokeDevice(sessionToken: String, sessionId: String): CpResult<Unit> =
        call("DELETE", listOf("account", "devices", sessionId), sessionToken, null, null)

    /** A one-time code that lets a companion on the server box sign in to this account. */
    suspend fun mintClaimCode(sessionToken: String): CpResult<PairingCode> =
        call("POST", listOf("account", "claim-codes"), sessionToken, null, serializer())

    /** The page where the plan is bought. */
    suspend fun webCheckout(sessionToken: String): CpResult<Checkout> =
        call("POST", listOf("checkout"), sessionToken, null, serializer())

    suspend fun registerHomeServer(
        token: String,
        deviceName: String,
        serverUrl: String,
        jellyfinServerId: String? = null,
        serverKind: String? = null,
    ): CpResult<RegisteredHomeServer> = call("POST", listOf("home-servers"), token,
        body("device_name" to deviceName, "server_url" to serverUrl, "jellyfin_server_id" to jellyfinServerId, "server_kind" to serverKind),
        serializer())

    suspend fun remoteStatus(token: String, homeServerId: String?): CpResult<RemoteStatus> =
        if (homeServerId.isNullOrBlank()) CpResult.Error(404, "home_server_not_found", NO_HOME_SERVER)
        else call("GET", listOf("home-servers", homeServerId, "remote"), token, null, serializer())

    /** `enable_remote`: the plan's chokepoint; `not_entitled` while the plan is unpaid. */
    suspend fun enableRemote(token: String, homeServerId: String): CpResult<Unit> =
        call("POST", listOf("home-servers", homeServerId, "remote", "enable"), token, null, null)

    suspend fun disableRemote(token: String, homeServerId: String): CpResult<Unit> =
        call("POST", listOf("home-servers", homeServerId, "remote", "disable"), token, null, null)

    /** Records where the funnel of this hub's tailnet node [nodeId] answers (`host[:port]`). */
    suspend fun reportIngress(token: String, homeServerId: String, nodeId: String, funnelHostname: String): CpResult<Unit> =
        call("POST", listOf("home-servers", homeServerId, "ingress"), token,
            body("node_id" to nodeId, "funnel_hostname" to funnelHostname), null)

    suspend fun reportEnableResult(sessionToken: String, homeServerId: String, ok: Boolean, error: String?): CpResult<Unit> =
        call("POST", listOf("home-servers", homeServerId, "enable-result"), sessionToken, body("ok" to ok, "error" to error), null)

    suspend fun setDesiredIngress(token: String, homeServerId: String, ingress: DesiredIngress): CpResult<DesiredIngressSet> =
        call("PUT", listOf("home-servers", homeServerId, "desired-ingress"), token,
            body("desired_ingress" to ingress.wire), serializer())

    /** The hub's poll; `404 home_server_not_found` while the plane has no hub state for it. */
    suspend fun hubPoll(token: String, homeServerId: String): CpResult<HubPoll> =
        call("GET", listOf("home-servers", homeServerId, "hub"), token, null, serializer())

    suspend fun listReissueRequests(token: String, homeServerId: String): CpResult<ReissueRequests> =
        call("GET", listOf("home-servers", homeServerId, "reissues"), token, null, serializer())

    /** Hands the viewer of [requestId] its fresh scoped token; `410 reissue_gone` when the request is over. */
    suspend fun fulfilReissue(
        token: String,
        homeServerId: String,
        requestId: String,
        scopedUserId: String,
        scopedToken: String,
    ): CpResult<Unit> = call("POST", listOf("home-servers", homeServerId, "reissues", requestId), token,
        body("scoped_user_id" to scopedUserId, "scoped_token" to scopedToken), null)

    /** A remote viewer's re-issue: files one when none is open, and answers it once the hub fulfilled it. */
    suspend fun requestReissue(sessionToken: String): CpResult<ReissueTicket> =
        call("POST", listOf("reissue"), sessionToken, null, serializer())

    /** Which libraries away viewers reach and the scoped sign-in they use; [pairingCodeId] binds it to one code. */
    suspend fun scopeHomeServer(
        token: String,
        homeServerId: String,
        reachableLibraryIds: List<String>,
        scopedUserId: String,
        scopedToken: String,
        pairingCodeId: String? = null,
    ): CpResult<Unit> = call("PUT", listOf("home-servers", homeServerId, "scope"), token,
        body("reachable_library_ids" to reachableLibraryIds, "scoped_user_id" to scopedUserId,
            "scoped_token" to scopedToken, "pairing_code_id" to pairingCodeId), null)

    /** A one-time pairing code; with [ownScope] it opens only once a scope names its `pairing_code_id`. */
    suspend fun mintPairing(token: String, homeServerId: String, ownScope: Boolean = false): CpResult<PairingCode> =
        call("POST", listOf("home-servers", homeServerId, "pairing-codes"), token, body("own_scope" to ownScope), serializer())

    /** Redeems a pairing code (or a companion's claim code) for a session of its own. */
    suspend fun redeemPairing(code: String, deviceName: String, platform: String): CpResult<PairingRedeemed> =
        call("POST", listOf("pairing", "redeem"), null,
            body("code" to code, "device_name" to deviceName, "platform" to platform), serializer())

    private suspend fun <T> call(
        method: String,
        segments: List<String>,
        token: String?,
        body: JsonObject?,
        reply: KSerializer<T>?,
    ): CpResult<T> {
        val url = base?.newBuilder()?.apply { (listOf("v1") + segments).forEach { addPathSegment(it) } }?.build()
            ?: return CpResult.Error(0, "bad_url", UNREACHABLE)
        val request = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header(clientHeader.first, clientHeader.second)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, body?.toString()?.toRequestBody(JSON_TYPE) ?: if (method == "GET") null else EMPTY.toRequestBody(JSON_TYPE))
            .build()
        val (status, text) = try {
            withContext(Dispatchers.IO) { HTTP.newCall(request).execute().use { it.code to it.body.string() } }
        } catch (_: IOException) {
            return CpResult.Error(0, "unreachable", UNREACHABLE)
        }
        if (status !in 200..299) return errorOf(status, text)
        @Suppress("UNCHECKED_CAST")
        if (reply == null) return CpResult.Ok(Unit as T)
        return try {
            CpResult.Ok(JSON.decodeFromString(reply, text))
        } catch (_: SerializationException) {
            CpResult.Error(status, "bad_reply", "Calrolia sent an answer this version can't read. Update Calrolia, then try again.")
        } catch (_: IllegalArgumentException) {
            CpResult.Error(status, "bad_reply", "Calrolia sent an answer this version can't read. Update Calrolia, then try again.")
        }
    }

    /** The plane's `{code, message}` (also under `error`); `http_<status>` and a plain line when it sent none. */
    private fun errorOf(status: Int, text: String): CpResult.Error {
        val obj = runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
        val err = (obj?.get("error") as? JsonObject) ?: obj
        val code = err?.get("code")?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }?.takeIf { it.isNotBlank() }
        val message = err?.get("message")?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }?.takeIf { it.isNotBlank() }
        return CpResult.Error(status, code ?: "http_$status", message ?: when (status) {
            401 -> "Your Calrolia session expired. Sign in again to continue."
            else -> "Calrolia couldn't do that just now (HTTP $status). Try again in a moment."
        })
    }

    private fun body(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { (k, v) -> k to element(v) })

    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::element))
        else -> JsonPrimitive(v.toString())
    }

    private val DesiredIngress.wire: String get() = name.lowercase()

    private companion object {
        const val UNREACHABLE = "Couldn't reach Calrolia. Check your connection and try again."
        const val NO_HOME_SERVER = "This server isn't on your Calrolia account."
        const val EMPTY = "{}"
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        @OptIn(ExperimentalSerializationApi::class)
        val JSON = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            namingStrategy = JsonNamingStrategy.SnakeCase
        }

        val HTTP: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
