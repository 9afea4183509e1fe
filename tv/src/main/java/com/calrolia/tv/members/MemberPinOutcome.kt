package com.calrolia.tv.members

/** The verdict on setting or taking away a profile's PIN. */
enum class MemberPinOutcome {
    DONE,
    /** A PIN is 4 to 8 digits. */
    NOT_DIGITS,
    /** The current password or PIN offered as proof was wrong. */
    WRONG_PASSWORD,
    /** An administrator keeps a full password. */
    OWNER,
    NOT_PERMITTED,
    UNREACHABLE,
}
