/*
 * Returns the connection's serverUrl, or null if there is no connection or the call throws.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.jellyfin.SetupController

internal suspend fun rescueServerUrl(controller: SetupController): String? =
    runCatching { controller.connection()?.serverUrl }.getOrNull()
