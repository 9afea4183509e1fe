package com.calrolia.desktop

import com.calrolia.tv.settings.MemberActionOutcome

/** Set a household member's password. */
suspend fun setMemberPassword(id: String, password: String): MemberActionOutcome =
    deps.members.setPassword(id, password)
