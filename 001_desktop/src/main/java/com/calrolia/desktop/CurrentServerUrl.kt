package com.calrolia.desktop

// Server URL of the stored connection, or null when there is none or it can't be read.
internal val CurrentServerUrl: suspend () -> String? = { runCatching { deps.setup.connection()?.serverUrl }.getOrNull() }
