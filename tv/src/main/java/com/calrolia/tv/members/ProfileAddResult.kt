package com.calrolia.tv.members

/** The result of making a profile. */
sealed interface ProfileAddResult {
    data class Added(val row: HouseholdMemberRow) : ProfileAddResult

    data object EmptyName : ProfileAddResult

    data object NameTaken : ProfileAddResult

    /** The server did not accept the name. */
    data object Refused : ProfileAddResult

    data object NotPermitted : ProfileAddResult

    data object Unreachable : ProfileAddResult
}
