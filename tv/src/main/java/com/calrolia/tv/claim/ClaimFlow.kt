package com.calrolia.tv.claim

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The settings flow that claims the companion at [companionUrl] for this household: wait for it to answer
 * unclaimed, mint a claim code, hand over the server with [adminToken] through [claim] (a [ClaimClient]'s
 * `claim`, taking the companion's address, the token, the code and whether to replace), and keep the claim with
 * [onClaimed].
 */
class ClaimFlow(
    private val companionUrl: String,
    private val claim: suspend (String, String, String, Boolean) -> ClaimAttempt,
    private val mintCode: suspend () -> String,
    private val adminToken: suspend () -> String?,
    private val onClaimed: suspend (ClaimAttempt.Claimed) -> Unit = {},
    private val session: (String?) -> ClaimSession = { token -> ClaimSession(companionUrl, token) },
    private val waitAttempts: Int = WAIT_ATTEMPTS,
    private val waitMs: Long = WAIT_MS,
) {
    private val _last = MutableStateFlow<ClaimAttempt?>(null)

    /** The latest attempt's answer, null before the first. */
    val last: StateFlow<ClaimAttempt?> = _last.asStateFlow()

    /**
     * Claims the companion. Unless [immediately], it first waits for the companion to answer as unclaimed;
     * [replace] lets it take over a server that has already been set up, as the one this app hands over with its
     * admin sign-in always is, so it is on unless a caller turns it off. Client faults reach the caller.
     */
    suspend fun connect(immediately: Boolean = false, replace: Boolean = true): ClaimAttempt {
        val attempt = attempt(immediately, replace)
        if (attempt is ClaimAttempt.Claimed) onClaimed(attempt)
        _last.value = attempt
        return attempt
    }

    private suspend fun attempt(immediately: Boolean, replace: Boolean): ClaimAttempt {
        if (!immediately) {
            var reading = session(null).read()
            var tries = 1
            while (reading.state == ClaimState.NOT_FOUND && tries < waitAttempts) {
                delay(waitMs)
                reading = session(null).read()
                tries++
            }
            when (reading.state) {
                ClaimState.NOT_FOUND -> return ClaimAttempt.NoAnswer(NO_ANSWER)
                ClaimState.CLAIMED, ClaimState.CLAIMED_ELSEWHERE ->
                    return ClaimAttempt.Refused(409, ALREADY_CLAIMED, reading.why ?: ALREADY_CLAIMED_MESSAGE)
                ClaimState.UNCLAIMED -> Unit
            }
        }
        val token = adminToken() ?: return ClaimAttempt.Refused(0, NOT_SIGNED_IN, NOT_SIGNED_IN_MESSAGE)
        return claim(companionUrl, token, mintCode(), replace)
    }

    private companion object {
        const val WAIT_ATTEMPTS = 30
        const val WAIT_MS = 2_000L
        const val ALREADY_CLAIMED = "already_claimed"
        const val NOT_SIGNED_IN = "not_signed_in"
        const val NO_ANSWER = "Calrolia could not find its server part on your network. Check that it is running, then try again."
        const val ALREADY_CLAIMED_MESSAGE = "This Calrolia server has already been set up."
        const val NOT_SIGNED_IN_MESSAGE = "Sign in to your server on this device first, then try again."
    }
}
