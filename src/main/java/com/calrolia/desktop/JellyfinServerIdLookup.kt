package com.calrolia.desktop

import com.calrolia.tv.source.jellyfin.SetupController

/**
 * Looks up the Jellyfin server's id. Returns null when the lookup fails.
 */
internal class JellyfinServerIdLookup(private val setup: SetupController) {
    /**
     * Every exception becomes null, so a null result does not tell which failure occurred.
     */
    suspend operator fun invoke(): String? =
        runCatching { setup.jellyfinServerId() }.getOrNull()
}
