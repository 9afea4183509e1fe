package com.calrolia.desktop

import com.calrolia.tv.members.HouseholdMemberRow

/**
 * The secret is passed through as given; this wrapper adds no checks.
 */
private suspend fun switchMember(row: HouseholdMemberRow, secret: String) =
    deps.memberSwitch.switchTo(row, secret)
