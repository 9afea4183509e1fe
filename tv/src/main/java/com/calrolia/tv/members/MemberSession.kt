package com.calrolia.tv.members

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.StoredConnection
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.source.jellyfin.answering
import com.calrolia.tv.source.jellyfin.isHouseholdUser
import com.calrolia.tv.source.jellyfin.serverStatus
import com.calrolia.tv.source.jellyfin.wire
import java.util.UUID
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.authenticateUserByName
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.CreateUserByName
import org.jellyfin.sdk.model.api.UpdateUserPassword
import org.jellyfin.sdk.model.api.UserDto
import org.jellyfin.sdk.model.serializer.toUUIDOrNull

/**
 * The members door: who is in the household, their PINs and profile passwords, and switching this app
 * to another member. It acts with the stored sign-in, so each call sees the member signed in now.
 */
class MemberSession(private val prefs: AppPrefs) {

    /** Who this app is signed in as, and the household; a member who is not the owner sees the sign-in list. */
    suspend fun list(): MemberRead {
        val door = open()
        val you = door.api.userApi.getCurrentUser().content
        val own = prefs.scopedRemoteUser()?.userId
        val users = try {
            door.api.userApi.getUsers().content
        } catch (e: InvalidStatusException) {
            if (e.status != 401 && e.status != 403) throw e
            answering({ null }) { door.api.userApi.getPublicUsers().content }
        }?.filter { isHouseholdUser(it, own) }
        return MemberRead(rowOf(you, you.id), users?.let { MemberRead.Household(it.map { u -> rowOf(u, you.id) }) })
    }

    /** Makes a profile that asks for nothing, under [name] as given. */
    suspend fun createProfile(name: String): ProfileAddResult = answering({ addFailure(it) }) {
        if (name.isBlank()) return ProfileAddResult.EmptyName
        val door = open()
        if (door.api.userApi.getUsers().content.any { it.name.equals(name, ignoreCase = true) }) return ProfileAddResult.NameTaken
        val user = door.api.userApi.createUserByName(CreateUserByName(name = name, password = null)).content
        ProfileAddResult.Added(rowOf(user, door.youId))
    }

    /** Makes a profile free (no password or PIN); only the owner may, and never for an administrator. */
    suspend fun clearPassword(memberId: String): ProfilePasswordClearOutcome = answering({ clearFailure(it) }) {
        val door = open()
        if (door.api.userApi.getCurrentUser().content.policy?.isAdministrator != true) return ProfilePasswordClearOutcome.NOT_PERMITTED
        val id = memberId.toUUIDOrNull() ?: return ProfilePasswordClearOutcome.GONE
        if (door.api.userApi.getUserById(id).content.policy?.isAdministrator == true) return ProfilePasswordClearOutcome.OWNER
        door.api.userApi.updateUserPassword(id, UpdateUserPassword(resetPassword = true))
        ProfilePasswordClearOutcome.DONE
    }

    /**
     * Sets the profile's PIN, or takes it away with a null [pin]. The PIN is the member's sign-in secret on
     * the server; a member changing their own offers [currentPassword] as proof, the owner needs none.
     */
    suspend fun setPin(memberId: String, pin: String?, currentPassword: String?): MemberPinOutcome {
        if (pin != null && !PIN.matches(pin)) return MemberPinOutcome.NOT_DIGITS
        return answering({ pinFailure(it) }) {
            val door = open()
            val id = memberId.toUUIDOrNull() ?: return MemberPinOutcome.NOT_PERMITTED
            val you = door.api.userApi.getCurrentUser().content
            val self = you.id == id
            if (!self && you.policy?.isAdministrator != true) return MemberPinOutcome.NOT_PERMITTED
            val target = if (self) you else door.api.userApi.getUserById(id).content
            if (target.policy?.isAdministrator == true) return MemberPinOutcome.OWNER
            door.api.userApi.updateUserPassword(
                id,
                UpdateUserPassword(currentPw = currentPassword.orEmpty(), newPw = pin.orEmpty(), resetPassword = false),
            )
            MemberPinOutcome.DONE
        }
    }

    /** Signs this app in as the member [memberId] with [secret] (null for a profile that asks for nothing). */
    suspend fun switchTo(memberId: String, secret: String?): MemberSwitchAnswer = answering({ switchFailure(it) }) {
        val read = list()
        val row = (read.household?.members.orEmpty() + listOfNotNull(read.you)).firstOrNull { it.id == wireOf(memberId) }
            ?: return MemberSwitchAnswer.GONE
        switchTo(row, secret)
    }

    /** Signs in as [row] and stores that sign-in in place of the current one, remembering the member. */
    internal suspend fun switchTo(row: HouseholdMemberRow, secret: String?): MemberSwitchAnswer = answering({ switchFailure(it) }) {
        val connection = prefs.connection() ?: return MemberSwitchAnswer.UNREACHABLE
        val name = row.name ?: return MemberSwitchAnswer.GONE
        val auth = client(connection.serverUrl, null).userApi.authenticateUserByName(name, secret.orEmpty()).content
        val token = auth.accessToken ?: return MemberSwitchAnswer.REFUSED
        val userId = auth.user?.id?.wire() ?: return MemberSwitchAnswer.REFUSED
        prefs.saveConnection(connection.serverUrl, token, userId, connection.serverId, connection.backendKind)
        prefs.saveRememberedMemberId(userId)
        MemberSwitchAnswer.SWITCHED
    }

    private class Door(val api: ApiClient, val connection: StoredConnection) {
        val youId: UUID? get() = connection.userId.toUUIDOrNull()
    }

    private suspend fun open(): Door {
        val connection = prefs.connection() ?: error("Calrolia is not connected to a server yet.")
        return Door(client(connection.serverUrl, connection.accessToken), connection)
    }

    private suspend fun client(baseUrl: String, token: String?): ApiClient =
        jellyfin.createApi(baseUrl, token, deviceInfo = DeviceInfo(id = prefs.deviceId(), name = deviceName()))

    private fun rowOf(user: UserDto, youId: UUID?) = HouseholdMemberRow(
        id = user.id.wire(),
        name = user.name,
        locked = user.hasPassword,
        isOwner = user.policy?.isAdministrator == true,
        isYou = user.id == youId,
    )

    private fun wireOf(id: String): String = id.toUUIDOrNull()?.wire() ?: id

    private fun addFailure(e: Throwable): ProfileAddResult = when (e.serverStatus()) {
        401, 403 -> ProfileAddResult.NotPermitted
        null -> ProfileAddResult.Unreachable
        else -> ProfileAddResult.Refused
    }

    private fun clearFailure(e: Throwable): ProfilePasswordClearOutcome = when (e.serverStatus()) {
        401, 403 -> ProfilePasswordClearOutcome.NOT_PERMITTED
        404 -> ProfilePasswordClearOutcome.GONE
        else -> ProfilePasswordClearOutcome.UNREACHABLE
    }

    // Permission is checked before the change, so a 403 from the change itself is the proof failing.
    private fun pinFailure(e: Throwable): MemberPinOutcome = when (e.serverStatus()) {
        401 -> MemberPinOutcome.NOT_PERMITTED
        403 -> MemberPinOutcome.WRONG_PASSWORD
        else -> MemberPinOutcome.UNREACHABLE
    }

    private fun switchFailure(e: Throwable): MemberSwitchAnswer = when (e.serverStatus()) {
        401 -> MemberSwitchAnswer.WRONG_SECRET
        404 -> MemberSwitchAnswer.GONE
        null -> MemberSwitchAnswer.UNREACHABLE
        else -> MemberSwitchAnswer.REFUSED
    }

    private companion object {
        val PIN = Regex("\\d{4,8}")
        val jellyfin by lazy {
            createJellyfin { clientInfo = ClientInfo(name = "Calrolia", version = System.getProperty("jpackage.app-version") ?: "dev") }
        }
    }
}
