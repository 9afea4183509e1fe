/*
 * Passes the name and password unchanged to deps.members.addMember and returns its outcome without
 * catching failures.
 */
package com.calrolia.desktop

import com.calrolia.tv.settings.MemberActionOutcome

internal suspend fun addMember(name: String, password: String): MemberActionOutcome =
    deps.members.addMember(name, password)
