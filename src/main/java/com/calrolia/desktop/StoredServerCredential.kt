package com.calrolia.desktop

import androidx.compose.foundation.layout.BoxScope

import com.calrolia.tv.setup.ServerAdminCredential

/**
 * The signed-in admin credential, built from the stored connection's user id and access token.
 * `null` when there is no stored connection or reading it fails.
 */
internal class StoredServerCredential(private val boxScope: BoxScope) : suspend () -> ServerAdminCredential? {
    /**
     * A failed read and a missing connection both give null, so callers cannot tell them apart.
     */
    override suspend fun invoke(): ServerAdminCredential? =
        boxScope.runCatching { deps.prefs.connection() }
            .getOrNull()
            ?.let { ServerAdminCredential(it.userId, it.accessToken) }
}
