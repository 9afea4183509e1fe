/*
 * Probes the settings server for a fresh identity; if the probe throws, the identity already held
 * in settings is returned instead.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.ServerIdentityProbe
import com.calrolia.tv.server.ServerIdentity

internal suspend fun refreshServerIdentity(
    settingsServer: String,
    settingsIdentity: ServerIdentity,
): ServerIdentity = runCatching { ServerIdentityProbe(deps.prefs).refresh(settingsServer) }
    .getOrElse { settingsIdentity }
