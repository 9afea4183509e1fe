/*
 * Turns the stored connection's user ID and access token into a credential; null when none is
 * stored or reading fails.
 */
package com.calrolia.desktop

import com.calrolia.tv.setup.ServerAdminCredential

internal suspend fun serverAdminCredentialLookup(): ServerAdminCredential? {
    val connection = runCatching { deps.prefs.connection() }.getOrNull()
    return connection?.let { ServerAdminCredential(it.userId, it.accessToken) }
}
