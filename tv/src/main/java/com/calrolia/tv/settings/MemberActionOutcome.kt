package com.calrolia.tv.settings

/** The server's verdict on a household action: add, remove or set a member's password. */
enum class MemberActionOutcome {
    DONE,
    /** This sign-in may not do that (not the household owner, or the proof was wrong). */
    NOT_PERMITTED,
    EMPTY_PASSWORD,
    /** The server or the household rules said no (a taken name, the last administrator). */
    REFUSED,
    UNREACHABLE,
}
