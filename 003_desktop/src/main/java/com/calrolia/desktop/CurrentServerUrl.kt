package com.calrolia.desktop

/**
 * Null both when connection() is null and when the lookup throws.
 */
private suspend fun currentServerUrl() = runCatching { deps.setup.connection()?.serverUrl }.getOrNull()
