package com.calrolia.tv.settings

/** The words for household and password verdicts. */
object PasswordCopy {
    /** One line for [outcome]; a classified failure reads the same way, never as the raw exception. */
    fun lineFor(outcome: MemberActionOutcome): String = when (outcome) {
        MemberActionOutcome.DONE -> "Done."
        MemberActionOutcome.NOT_PERMITTED ->
            "Only the household owner can do that. Switch to the owner's profile and try again."
        MemberActionOutcome.EMPTY_PASSWORD -> "A password can't be empty."
        MemberActionOutcome.REFUSED -> "Your server said no to that change."
        MemberActionOutcome.UNREACHABLE -> "Calrolia can't reach your server right now. Try again in a moment."
    }
}
