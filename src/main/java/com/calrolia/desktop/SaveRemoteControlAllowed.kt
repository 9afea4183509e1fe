package com.calrolia.desktop

// Failures are swallowed.
suspend fun saveRemoteControlAllowed(allowed: Boolean) =
    runCatching { deps.setup.saveRemoteControlAllowed(allowed) }.let { }
