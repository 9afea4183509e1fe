package com.calrolia.tv.members

/** The members door's answer to a switch: this app now signed in as the member, or why not. */
enum class MemberSwitchAnswer {
    SWITCHED,
    /** The PIN or password was wrong. */
    WRONG_SECRET,
    /** The member is no longer on the server. */
    GONE,
    /** The server would not sign the member in (a disabled or locked account). */
    REFUSED,
    UNREACHABLE,
}
