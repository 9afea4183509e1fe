package com.calrolia.tv.members

/** One tile of "Who's watching": a household member as the members door reads them. */
data class HouseholdMemberRow(
    val id: String,
    /** The member's name on the server; null when the server gave none. */
    val name: String?,
    /** Asks for a PIN or password before switching to it. */
    val locked: Boolean,
    /** Runs the server (a Jellyfin administrator). */
    val isOwner: Boolean,
    /** The member this app is signed in as now. */
    val isYou: Boolean,
)
