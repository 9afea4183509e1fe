package com.calrolia.desktop

import com.calrolia.tv.members.MemberRead

/** Read-door: who's in the household (delegated to [com.calrolia.tv.members.MemberSession]). */
internal suspend fun memberListFlow(): MemberRead = deps.memberDoor.list()
