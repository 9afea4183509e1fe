package com.calrolia.tv.claim

/** The typed answer of one `POST /calrolia/claim`. */
sealed interface ClaimAttempt {
    /** The companion is now this household's; [claimToken] is handed out only here and opens its full status. */
    data class Claimed(
        val companionId: String,
        val claimToken: String,
        val claimedAt: String,
        val homeServerId: String?,
        val why: String,
    ) : ClaimAttempt

    /** The companion refused: [code] is its error code (`already_claimed`, `plan_stale` …), [message] its sentence. */
    data class Refused(val status: Int, val code: String, val message: String) : ClaimAttempt

    /** No companion answered at the address. */
    data class NoAnswer(val message: String) : ClaimAttempt
}
