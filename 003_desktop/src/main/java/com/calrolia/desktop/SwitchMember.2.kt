package com.calrolia.desktop

import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.MemberSwitchOutcome

/** Switch to the given household member. */
internal class SwitchMember {
    /**
     * The row and secret pass through unchanged; no check happens here.
     */
    suspend operator fun invoke(row: HouseholdMemberRow, secret: String): MemberSwitchOutcome =
        deps.memberSwitch.switchTo(row, secret)
}
