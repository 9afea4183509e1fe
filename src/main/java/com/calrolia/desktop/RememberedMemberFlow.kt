package com.calrolia.desktop

/** The remembered member id, via [deps.prefs]. */
internal suspend fun rememberedMemberFlow(): String? = deps.prefs.rememberedMemberId()
