package com.calrolia.desktop.companion

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL

/**
 * The server's half of the away door: getting the companion its own token.
 *
 * The door is the Calrolia-custom `POST /calrolia/delegated-tokens` route, and this object is one POST
 * to it and one reading of the answer.
 */
object DelegatedTokenDoor {

    /** The path of the delegated-token route on Calrolia. */
    const val PATH: String = "/calrolia/delegated-tokens"

    /** The purpose sent with every mint request. */
    const val PURPOSE: String = "companion-away"

    /** What the entry is called. */
    const val DEVICE_NAME: String = "Calrolia companion"

    /** The prefix that makes an entry findable as ours. */
    const val DEVICE_ID_PREFIX: String = "calrolia-companion-"

    /**
     * Connect and read each get their own 10-second limit.
     */
    private const val TIMEOUT_MS = 10_000
    private val JSON = Json { ignoreUnknownKeys = true }

    /** The status word a 409 carries when a token for the device id is already out. */
    const val DEVICE_IN_USE: String = "device-in-use"

    /**
     * The outcome of one mint request, kept as values rather than exceptions.
     */
    sealed interface Mint {
        /** A token exists on the server, under the id this companion chose for itself. */
        data class Minted(
            val token: String,
            val userId: String,
            val deviceId: String,
            val serverId: String?,
            val createdUtc: String?,
            /** Entries that had to go before this one could exist. */
            val replaced: Int,
        ) : Mint {
            // The token is left out so it never reaches a log.
            override fun toString(): String = "Minted(deviceId=$deviceId, serverId=$serverId, replaced=$replaced)"
        }

        /**
         * The door is not on this server (404 or 501). That is an answer, not a failure of this call.
         */
        data class Absent(val status: Int) : Mint

        /**
         * A token for this device id is already out and the door will not rebind on its own.
         */
        data object DeviceInUse : Mint

        /**
         * Refused with another 4xx status. [word] is the status word the server wrote, if any.
         */
        data class Refused(val status: Int, val word: String?) : Mint

        /** Nothing was heard, or what was heard was not a contract. */
        data class Unknown(val why: String) : Mint
    }

    /**
     * The device id for [companionId]: the prefix plus the id, keeping only ASCII letters and digits,
     * `.`, `_` and `-`, capped at 64 characters.
     */
    fun deviceIdFor(companionId: String): String =
        (DEVICE_ID_PREFIX + companionId)
            .filter { (it.isLetterOrDigit() && it < '\u0080') || it == '.' || it == '_' || it == '-' }
            .take(64)

    /**
     * Mint the token for [deviceId].
     *
     * One network call, bounded by [TIMEOUT_MS] on connect and on read.
     */
    fun mint(
        baseUrl: String,
        adminToken: String,
        deviceId: String,
        replace: Boolean,
        version: String = "dev",
    ): Mint {
        val body = buildJsonObject {
            put("deviceId", deviceId)
            put("purpose", PURPOSE)
            put("deviceName", DEVICE_NAME)
            put("replace", replace)
        }.toString()
        val answer = post(baseUrl.trimEnd('/') + PATH, adminToken, deviceId, version, body)
            ?: return Mint.Unknown("the server did not answer $PATH")

        // A body that is not a JSON object gives a null obj. A success answer then becomes
        // Unknown, and other statuses carry a null word.
        val obj = runCatching { JSON.parseToJsonElement(answer.body).jsonObject }.getOrNull()
        val word = obj?.str("status")

        return when {
            answer.code == 201 || answer.code == 200 -> {
                // A blank token or user id counts as missing.
                val token = obj?.str("accessToken")?.takeIf { it.isNotBlank() }
                val userId = obj?.str("userId")?.takeIf { it.isNotBlank() }
                if (obj == null || token == null || userId == null) {
                    // A success answer without a token and a user id is not usable.
                    Mint.Unknown("$PATH answered ${answer.code} with nothing this build can hold")
                } else {
                    Mint.Minted(
                        token = token,
                        userId = userId,
                        deviceId = obj.str("deviceId") ?: deviceId,
                        serverId = obj.str("serverId"),
                        createdUtc = obj.str("createdUtc"),
                        replaced = obj["replaced"]?.jsonPrimitive?.intOrNull ?: 0,
                    )
                }
            }
            // This must come before the 400..499 branch, because 404 would otherwise land in
            // Refused.
            answer.code == 404 || answer.code == 501 -> Mint.Absent(answer.code)
            // A 409 without the device-in-use word falls through to Refused with whatever word was
            // sent.
            answer.code == 409 && word == DEVICE_IN_USE -> Mint.DeviceInUse
            answer.code in 400..499 -> Mint.Refused(answer.code, word)
            else -> Mint.Unknown("$PATH answered ${answer.code}")
        }
    }

    private data class Answer(val code: Int, val body: String)

    /**
     * The version as it goes into the header: only letters, digits, `.`, `-` and `+`, or "dev" when
     * nothing is left.
     */
    private fun headerVersion(version: String): String =
        version.filter { it.isLetterOrDigit() || it in ".-+" }.ifEmpty { "dev" }

    /**
     * One blocking POST. A non-2xx body is read from the error stream; an unreadable body becomes
     * empty. Redirects are not followed. `null` is reserved for the dead transport.
     */
    private fun post(spec: String, token: String, deviceId: String, version: String, body: String): Answer? =
        runCatching {
            // Any exception, including a malformed URL or a failed write, makes post return null,
            // which mint reports as Unknown.
            val connection = (URL(spec).openConnection() as HttpURLConnection)
            connection.apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                requestMethod = "POST"
                // Because redirects are not followed, a 3xx answer ends up in the final else
                // branch as Unknown.
                instanceFollowRedirects = false
                doOutput = true
                // Only the version is filtered here, so "1.2.0 (beta)" is sent as "1.2.0beta", and
                // an empty result is sent as "dev".
                setRequestProperty(
                    "Authorization",
                    "MediaBrowser Client=\"Calrolia companion\", Device=\"Calrolia companion\", " +
                        "DeviceId=\"$deviceId\", Version=\"${headerVersion(version)}\", Token=\"$token\"",
                )
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            try {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                val text = runCatching {
                    // A non-2xx body comes from the error stream, which can be null; a missing or
                    // unreadable body becomes empty text rather than failing the call.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    stream?.bufferedReader()?.use { it.readText() }
                }.getOrNull().orEmpty()
                Answer(code, text)
            } finally {
                // Disconnect runs even when the write or read throws, before runCatching turns the
                // throw into null.
                connection.disconnect()
            }
        }.getOrNull()

    /** Case-insensitive read of a string member. */
    private fun JsonObject.str(name: String): String? =
        keys.firstOrNull { it.equals(name, ignoreCase = true) }
            ?.let { runCatching { this[it]?.jsonPrimitive?.contentOrNull }.getOrNull() }
}
