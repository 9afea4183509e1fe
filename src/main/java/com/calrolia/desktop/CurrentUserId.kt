/*
 * Returns the stored connection's user id, or null when no connection is stored.
 */
package com.calrolia.desktop

private suspend fun currentUserId() = deps.prefs.connection()?.userId
