package com.calrolia.desktop

import com.calrolia.tv.settings.MemberActionOutcome
import com.calrolia.tv.settings.PasswordChangeOutcome

/**
 * Change the signed-in member's own password, offering the current password as proof, and map the
 * server's verdict onto a [MemberActionOutcome].
 */
internal suspend fun changeOwnPassword(currentPassword: String, newPassword: String): MemberActionOutcome =
    when (deps.password.changeMyPassword(currentPassword, newPassword)) {
        // Only the current-password check and the session separate these cases; each server
        // verdict maps to exactly one outcome, and no new values are added here.
        PasswordChangeOutcome.CHANGED -> MemberActionOutcome.DONE
        PasswordChangeOutcome.WRONG_CURRENT -> MemberActionOutcome.NOT_PERMITTED
        PasswordChangeOutcome.EMPTY -> MemberActionOutcome.EMPTY_PASSWORD
        // Throttling becomes a plain refusal, and no retry timing is passed on.
        PasswordChangeOutcome.THROTTLED -> MemberActionOutcome.REFUSED
        // An ended session and a wrong current password both become NOT_PERMITTED, so callers
        // cannot tell them apart.
        PasswordChangeOutcome.SESSION_ENDED -> MemberActionOutcome.NOT_PERMITTED
        PasswordChangeOutcome.UNREACHABLE -> MemberActionOutcome.UNREACHABLE
    }
