/*
 * Switches the active household member by passing the row and secret to the member-switch service.
 */
package com.calrolia.desktop

import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.MemberSwitchOutcome

private suspend fun switchMember(row: HouseholdMemberRow, secret: String) =
    deps.memberSwitch.switchTo(row, secret)

/** Switch to the given household member. */
internal class SwitchMember {
    // Operator invoke lets an instance be called like a function.
    suspend operator fun invoke(row: HouseholdMemberRow, secret: String): MemberSwitchOutcome =
        deps.memberSwitch.switchTo(row, secret)
}
