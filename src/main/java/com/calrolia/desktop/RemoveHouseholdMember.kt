package com.calrolia.desktop

import com.calrolia.tv.settings.MemberActionOutcome

/**
 * Remove a household member — clean delegation to the members seam; the server's verdict is returned as is.
 */
internal suspend fun removeHouseholdMember(memberId: String): MemberActionOutcome =
    deps.members.removeMember(memberId)
