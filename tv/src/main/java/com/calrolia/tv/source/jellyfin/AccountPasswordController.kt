package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.settings.PasswordChangeOutcome
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.UpdateUserPassword

/** Changes the signed-in member's own password on the server. */
class AccountPasswordController(private val clients: JellyfinClientProvider) {

    /** Offers [current] as proof and sets [next]; each server answer maps to one outcome. */
    suspend fun changeMyPassword(current: String, next: String): PasswordChangeOutcome {
        if (next.isEmpty()) return PasswordChangeOutcome.EMPTY
        return answering({ outcomeOf(it) }) {
            val s = clients.ownerSession()
            s.api.userApi.updateUserPassword(s.userId, UpdateUserPassword(currentPw = current, newPw = next, resetPassword = false))
            PasswordChangeOutcome.CHANGED
        }
    }

    private fun outcomeOf(error: Throwable): PasswordChangeOutcome = when (error.serverStatus()) {
        401 -> PasswordChangeOutcome.SESSION_ENDED
        403 -> PasswordChangeOutcome.WRONG_CURRENT
        429 -> PasswordChangeOutcome.THROTTLED
        // No stored sign-in at all is an ended session too.
        null -> if (error is IllegalStateException) PasswordChangeOutcome.SESSION_ENDED else PasswordChangeOutcome.UNREACHABLE
        else -> PasswordChangeOutcome.UNREACHABLE
    }
}
