package com.calrolia.desktop

import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.ProfileFlow

/** A member tile was chosen. */
suspend fun pickMember(flow: ProfileFlow, row: HouseholdMemberRow) {
    // The chosen row is passed on as is, with no check here.
    flow.pick(row)
}
