/*
 * Maps the password service's six outcomes onto the shared member-action outcome, so some distinct
 * causes merge into one code.
 */
package com.calrolia.desktop

import com.calrolia.tv.settings.MemberActionOutcome
import com.calrolia.tv.settings.PasswordChangeOutcome

/**
 * There is no else branch, so any new PasswordChangeOutcome value must be mapped here before this
 * compiles.
 */
internal suspend fun changeMyPassword(current: String, next: String): MemberActionOutcome =
    when (deps.password.changeMyPassword(current, next)) {
        PasswordChangeOutcome.CHANGED -> MemberActionOutcome.DONE
        // A wrong current password and an ended session both become NOT_PERMITTED, so callers
        // cannot tell them apart.
        PasswordChangeOutcome.WRONG_CURRENT -> MemberActionOutcome.NOT_PERMITTED
        PasswordChangeOutcome.EMPTY -> MemberActionOutcome.EMPTY_PASSWORD
        // Throttling surfaces only as the generic REFUSED.
        PasswordChangeOutcome.THROTTLED -> MemberActionOutcome.REFUSED
        PasswordChangeOutcome.SESSION_ENDED -> MemberActionOutcome.NOT_PERMITTED
        PasswordChangeOutcome.UNREACHABLE -> MemberActionOutcome.UNREACHABLE
    }
