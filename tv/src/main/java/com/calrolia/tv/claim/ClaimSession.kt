package com.calrolia.tv.claim

import com.calrolia.tv.claim.ClaimClient.Companion.getJson
import com.calrolia.tv.claim.ClaimClient.Companion.str
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.OkHttpClient

/** One read of a companion's status: where it stands, and its own sentence about it. */
data class ClaimReading(val state: ClaimState, val companionId: String?, val why: String?)

/**
 * This app's view of one companion at [baseUrl], read through `GET /calrolia/status` with the [claimToken]
 * handed out by its claim (null before one). A claimed companion shows its server facts only to that token.
 */
class ClaimSession(
    private val baseUrl: String,
    private val claimToken: String?,
    private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS).build(),
) {
    /** Reads the status afresh; a companion that does not answer reads as [ClaimState.NOT_FOUND]. */
    suspend fun read(): ClaimReading = withContext(Dispatchers.IO) {
        val status = runCatching { getJson(http, baseUrl, ClaimClient.PATH_STATUS, claimToken) }.getOrNull()
        val id = status?.str("companionId")
        if (status == null || id == null) return@withContext ClaimReading(ClaimState.NOT_FOUND, null, null)
        val claimed = (status["claimed"] as? JsonPrimitive)?.booleanOrNull ?: false
        val state = when {
            !claimed -> ClaimState.UNCLAIMED
            // Only an authenticated caller is shown the server facts of a claimed companion.
            claimToken != null && status["server"] is JsonObject -> ClaimState.CLAIMED
            else -> ClaimState.CLAIMED_ELSEWHERE
        }
        ClaimReading(state, id, status.str("why"))
    }

    private companion object {
        const val READ_TIMEOUT_S = 10L
    }
}
