package com.calrolia.tv.settings

/** One member of the household as Settings lists them: a user of the home server. */
data class HouseholdMember(
    val id: String,
    val name: String,
    /** Runs the server (a Jellyfin administrator). */
    val isOwner: Boolean,
    /** The member this app is signed in as. */
    val isYou: Boolean,
    /** Asks for a PIN or password at "Who's watching"; null when the members door could not be read. */
    val locked: Boolean? = null,
)
