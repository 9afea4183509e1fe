/*
 * Passes the id unchanged to deps.members.removeMember and returns its outcome without catching
 * failures.
 */
package com.calrolia.desktop

import com.calrolia.tv.settings.MemberActionOutcome

internal suspend fun removeMember(id: String): MemberActionOutcome =
    deps.members.removeMember(id)
