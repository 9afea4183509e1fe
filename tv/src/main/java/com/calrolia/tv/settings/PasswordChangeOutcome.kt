package com.calrolia.tv.settings

/** The server's verdict on changing your own password. */
enum class PasswordChangeOutcome {
    CHANGED,
    WRONG_CURRENT,
    EMPTY,
    /** Too many attempts; the server asks to wait. */
    THROTTLED,
    /** The sign-in this app holds is no longer valid. */
    SESSION_ENDED,
    UNREACHABLE,
}
