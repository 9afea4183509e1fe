package com.calrolia.tv.members

/** What the members door read: who this app is signed in as, and the household when the server lists it. */
data class MemberRead(val you: HouseholdMemberRow?, val household: Household?) {
    /** The household's members, each with whether it asks for a PIN or password. */
    data class Household(val members: List<HouseholdMemberRow>)
}
