package com.calrolia.desktop

import com.calrolia.tv.members.ProfileAddResult

/** Make a profile (delegated). */
internal suspend fun createProfileFlow(name: String): ProfileAddResult = deps.memberDoor.createProfile(name)
