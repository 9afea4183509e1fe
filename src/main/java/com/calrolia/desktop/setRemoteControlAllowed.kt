/*
 * Saves whether remote control is allowed, and runCatching discards any exception from the save.
 */
package com.calrolia.desktop

internal suspend fun setRemoteControlAllowed(allowed: Boolean) {
    runCatching { deps.setup.saveRemoteControlAllowed(allowed) }
}
