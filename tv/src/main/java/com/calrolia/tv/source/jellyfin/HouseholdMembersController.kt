package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.settings.HouseholdMember
import com.calrolia.tv.settings.MemberActionOutcome
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.CreateUserByName
import org.jellyfin.sdk.model.api.UpdateUserPassword
import org.jellyfin.sdk.model.api.UserDto
import org.jellyfin.sdk.model.serializer.toUUIDOrNull

/** The household roster: the home server's users, managed with the stored sign-in (the owner's). */
class HouseholdMembersController(private val clients: JellyfinClientProvider) {

    /** Everyone in the household; hidden and disabled accounts (such as Calrolia's own) are left out. Throws on failure. */
    suspend fun members(): List<HouseholdMember> {
        val s = clients.ownerSession()
        val own = clients.prefs.scopedRemoteUser()?.userId
        return s.api.userApi.getUsers().content.filter { isHouseholdUser(it, own) }.map { u ->
            HouseholdMember(
                id = u.id.wire(),
                name = u.name.orEmpty(),
                isOwner = u.policy?.isAdministrator == true,
                isYou = u.id == s.userId,
            )
        }
    }

    /** Adds a member who signs in with [password]; an empty password or a taken name is refused. */
    suspend fun addMember(displayName: String, password: String): MemberActionOutcome = answering({ classifyMemberFailure(it) }) {
        if (password.isEmpty()) return MemberActionOutcome.EMPTY_PASSWORD
        val name = displayName.trim()
        if (name.isEmpty()) return MemberActionOutcome.REFUSED
        val api = clients.ownerSession().api
        if (api.userApi.getUsers().content.any { it.name.equals(name, ignoreCase = true) }) return MemberActionOutcome.REFUSED
        api.userApi.createUserByName(CreateUserByName(name = name, password = password))
        MemberActionOutcome.DONE
    }

    /** Removes a member; the last administrator is never removed, so the server always keeps an owner. */
    suspend fun removeMember(memberId: String): MemberActionOutcome = answering({ classifyMemberFailure(it) }) {
        val id = memberId.toUUIDOrNull() ?: return MemberActionOutcome.REFUSED
        val api = clients.ownerSession().api
        val users = api.userApi.getUsers().content
        val target = users.firstOrNull { it.id == id } ?: return MemberActionOutcome.REFUSED
        if (target.policy?.isAdministrator == true && users.count { it.policy?.isAdministrator == true } <= 1) {
            return MemberActionOutcome.REFUSED
        }
        api.userApi.deleteUser(id)
        MemberActionOutcome.DONE
    }

    /** Sets a member's password as the owner, with no current password asked. */
    suspend fun setPassword(memberId: String, password: String): MemberActionOutcome = answering({ classifyMemberFailure(it) }) {
        if (password.isEmpty()) return MemberActionOutcome.EMPTY_PASSWORD
        val id = memberId.toUUIDOrNull() ?: return MemberActionOutcome.REFUSED
        clients.ownerSession().api.userApi.updateUserPassword(id, UpdateUserPassword(newPw = password, resetPassword = false))
        MemberActionOutcome.DONE
    }
}

/** A person of the household: not Calrolia's own away account ([ownUserId]), not hidden and not disabled. */
internal fun isHouseholdUser(user: UserDto, ownUserId: String?): Boolean =
    user.id.wire() != ownUserId?.replace("-", "")?.lowercase() && user.policy?.isHidden != true && user.policy?.isDisabled != true
