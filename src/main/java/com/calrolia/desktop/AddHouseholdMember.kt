package com.calrolia.desktop

import com.calrolia.tv.settings.MemberActionOutcome

/**
 * Add a household member — clean delegation to the members seam; the server's verdict is returned as is.
 */
internal suspend fun addHouseholdMember(displayName: String, password: String): MemberActionOutcome =
    deps.members.addMember(displayName, password)
