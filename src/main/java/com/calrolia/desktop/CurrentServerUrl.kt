package com.calrolia.desktop

// Server URL of the stored connection, or null when there is none or it can't be read.
internal val CurrentServerUrl: suspend () -> String? = { runCatching { deps.setup.connection()?.serverUrl }.getOrNull() }

/**
 * Null both when connection() is null and when the lookup throws.
 */
private suspend fun currentServerUrl() = runCatching { deps.setup.connection()?.serverUrl }.getOrNull()
