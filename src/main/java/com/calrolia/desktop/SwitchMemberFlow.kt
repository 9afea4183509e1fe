package com.calrolia.desktop

import com.calrolia.tv.members.HouseholdMemberRow
import com.calrolia.tv.members.MemberSwitchOutcome

/** Member switch (delegated to [com.calrolia.tv.source.jellyfin.MemberSwitchController]). */
internal suspend fun switchMemberFlow(row: HouseholdMemberRow, secret: String): MemberSwitchOutcome = deps.memberSwitch.switchTo(row, secret)
