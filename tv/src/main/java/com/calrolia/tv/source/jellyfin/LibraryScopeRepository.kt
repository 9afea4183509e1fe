/*
 * Keeps one hidden, non-admin server account whose libraries are limited to the stored reachable
 * set, created, re-keyed and removed with the owner's stored sign-in. The account is found by its
 * stored id first, then by its fixed name. Its password is either reused from prefs or freshly
 * generated and pushed to the server, and the result is saved back to prefs. Separately, tokens
 * are minted for that account and tested against the stored server address.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.ScopedRemoteUser
import com.calrolia.tv.source.RemoteIdentityProvisioner
import com.calrolia.tv.source.ScopedCredential
import com.calrolia.tv.source.ScopedIdentity
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.authenticateUserByName
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.CreateUserByName
import org.jellyfin.sdk.model.api.UpdateUserPassword
import org.jellyfin.sdk.model.api.UserDto
import org.jellyfin.sdk.model.serializer.toUUIDOrNull

/**
 * Calrolia's scoped account on the Jellyfin server: a hidden, non-admin user that reaches only the
 * libraries shared away from home. It is administered with the owner's stored sign-in.
 */
class LibraryScopeRepository(private val clients: JellyfinClientProvider) : RemoteIdentityProvisioner {
    private val prefs get() = clients.prefs

    override suspend fun isCurrentUserAdmin(): Boolean? =
        clients.ownerSession().api.userApi.getCurrentUser().content.policy?.isAdministrator

    override suspend fun ensureRemoteUser(): ScopedIdentity {
        val owner = clients.ownerSession()
        val stored = prefs.scopedRemoteUser()
        val existing = findScopedUser(owner, stored)
        // The stored password is reused only when an account was found and its id matches the
        // stored one. An account found only by name, or none found, gets a fresh password.
        val password = stored?.takeIf { existing != null && it.userId == existing.id.wire() }?.password ?: newPassword()
        val user = existing ?: owner.api.userApi.createUserByName(CreateUserByName(name = SCOPED_NAME, password = password)).content
        // For a found account, a new password is pushed so that the saved credential signs in. A
        // newly created account already has it.
        if (existing != null && stored?.password != password) {
            owner.api.userApi.updateUserPassword(user.id, UpdateUserPassword(newPw = password, resetPassword = false))
        }
        // The library policy is rewritten on every call, for new and existing accounts alike.
        applyPolicy(owner, user.id, prefs.reachableLibraries())
        val name = user.name ?: SCOPED_NAME
        prefs.saveScopedRemoteUser(ScopedRemoteUser(user.id.wire(), name, password))
        return ScopedIdentity(user.id.wire(), ScopedCredential(name, password))
    }

    /** Signs the scoped account in as a device of its own per [purpose], so each purpose holds its own token. */
    override suspend fun mintAccessToken(credential: ScopedCredential, purpose: String): String {
        val connection = prefs.connection() ?: error("Calrolia is not connected to a server yet.")
        // Starts with no token, since this client only signs in. The purpose suffix gives each
        // purpose a device id of its own.
        val api = clients.api(connection.serverUrl, null, deviceId = "${prefs.deviceId()}-$purpose")
        return api.userApi.authenticateUserByName(credential.name, credential.password).content.accessToken
            ?: error("Your server did not give Calrolia's own account a sign-in.")
    }

    override suspend fun tokenWorks(token: String): Boolean {
        val connection = prefs.connection() ?: return false
        return try {
            clients.api(connection.serverUrl, token).userApi.getCurrentUser()
            true
        } catch (e: InvalidStatusException) {
            // Only 401 and 403 mean the token fails. Other statuses are rethrown, and network
            // errors propagate.
            if (e.status == 401 || e.status == 403) false else throw e
        }
    }

    override suspend fun removeRemoteUser(): Boolean {
        val owner = clients.ownerSession()
        // The server account is deleted only if found, but the stored record is cleared either
        // way, and the result is always true.
        findScopedUser(owner, prefs.scopedRemoteUser())?.let { owner.api.userApi.deleteUser(it.id) }
        prefs.saveScopedRemoteUser(null)
        return true
    }

    /** Refuses while any account that may sign in from away has no password. */
    override suspend fun passwordHygieneRefusal(): String? {
        val users = clients.ownerSession().api.userApi.getUsers().content
        // An account counts as open when it has no password, is not disabled, and does not have
        // remote access explicitly off. A missing policy counts as open.
        val open = users.filter { !it.hasPassword && it.policy?.isDisabled != true && it.policy?.enableRemoteAccess != false }
        if (open.isEmpty()) return null
        return "Before your server goes on the internet, every account on it needs a password. " +
            "Set one for ${open.joinToString { it.name ?: "an unnamed account" }} in Jellyfin, then try again."
    }

    /** Lets the scoped account reach exactly [ids]; nothing to do before it exists. */
    internal suspend fun applyReachableLibraries(ids: Set<String>) {
        val stored = prefs.scopedRemoteUser() ?: return
        val owner = clients.ownerSession()
        // A stored id that does not parse as a UUID ends the call with no change.
        applyPolicy(owner, stored.userId.toUUIDOrNull() ?: return, ids)
    }

    private suspend fun findScopedUser(owner: JellyfinSession, stored: ScopedRemoteUser?): UserDto? {
        val users = owner.api.userApi.getUsers().content
        // Matching by name ignores case, so an existing account named "Calrolia-Remote" is
        // adopted.
        return users.firstOrNull { it.id.wire() == stored?.userId } ?: users.firstOrNull { it.name.equals(SCOPED_NAME, ignoreCase = true) }
    }

    private suspend fun applyPolicy(owner: JellyfinSession, userId: UUID, libraries: Set<String>) {
        val policy = owner.api.userApi.getUserById(userId).content.policy ?: error("Your server did not return the account's settings.")
        // copy keeps every other setting of the account. Library ids that do not parse as UUIDs
        // are dropped.
        owner.api.userApi.updateUserPolicy(
            userId,
            policy.copy(
                isAdministrator = false,
                isHidden = true,
                enableAllFolders = false,
                enabledFolders = libraries.mapNotNull { it.toUUIDOrNull() },
                enableRemoteAccess = true,
                enableContentDeletion = false,
            ),
        )
    }

    /**
     * 24 random bytes encode to 32 URL-safe characters.
     */
    private fun newPassword(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })

    private companion object {
        const val SCOPED_NAME = "calrolia-remote"
    }
}
