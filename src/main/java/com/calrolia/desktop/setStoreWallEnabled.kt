/*
 * Saves the enabled flag for one store wall by id, and runCatching discards any exception.
 */
package com.calrolia.desktop

suspend fun setStoreWallEnabled(wallId: String, on: Boolean) {
    runCatching { deps.prefs.saveStoreWallEnabled(wallId, on) }
}
