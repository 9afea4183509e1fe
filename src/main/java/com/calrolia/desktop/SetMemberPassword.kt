package com.calrolia.desktop

import com.calrolia.tv.settings.MemberActionOutcome

/** Set a household member's password. */
suspend fun setMemberPassword(id: String, password: String): MemberActionOutcome =
    deps.members.setPassword(id, password)

/** Set a password on a member profile, by its id. */
internal class SetMemberPassword(private val id: String, private val password: String) {
    /**
     * The outcome is returned unchanged; this class adds no retry or mapping.
     */
    suspend operator fun invoke(): MemberActionOutcome = deps.members.setPassword(id, password)
}
