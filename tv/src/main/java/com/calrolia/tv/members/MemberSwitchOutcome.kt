package com.calrolia.tv.members

/** The result of switching to a member: switched to [Switched.row], or the door's answer why not. */
sealed interface MemberSwitchOutcome {
    data class Switched(val row: HouseholdMemberRow) : MemberSwitchOutcome

    data class NotSwitched(val answer: MemberSwitchAnswer) : MemberSwitchOutcome
}
