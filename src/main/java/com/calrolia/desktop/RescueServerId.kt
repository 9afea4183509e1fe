/*
 * Asks SetupController for the Jellyfin server id; any thrown exception becomes null.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.jellyfin.SetupController

internal suspend fun rescueServerId(controller: SetupController): String? =
    runCatching { controller.jellyfinServerId() }.getOrNull()
