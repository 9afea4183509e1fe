package com.calrolia.tv.members

/** The verdict on making a profile free: no password or PIN asked. */
enum class ProfilePasswordClearOutcome {
    DONE,
    /** An administrator keeps its password. */
    OWNER,
    NOT_PERMITTED,
    /** The member is no longer on the server. */
    GONE,
    UNREACHABLE,
}
