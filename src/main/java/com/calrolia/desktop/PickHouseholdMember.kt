package com.calrolia.desktop

import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.ProfileFlow

/** Pick a household member row in the profile flow. */
internal class PickHouseholdMember(private val flow: ProfileFlow, private val row: HouseholdMemberRow) {
    suspend operator fun invoke() {
        // Suspends until the flow's pick finishes; nothing is returned.
        flow.pick(row)
    }
}
