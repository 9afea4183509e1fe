package com.calrolia.tv.claim

/** Where a companion stands, as this app sees it. */
enum class ClaimState {
    /** Nothing answers as a companion at the address. */
    NOT_FOUND,

    /** A companion answers and is waiting to be claimed. */
    UNCLAIMED,

    /** Claimed, and this app's claim token opens its full status. */
    CLAIMED,

    /** Claimed, but not with a token this app holds. */
    CLAIMED_ELSEWHERE,
}
