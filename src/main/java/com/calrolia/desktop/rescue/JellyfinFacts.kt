package com.calrolia.desktop.rescue

/** Everything the presence feature knows, gathered in one pass. */
data class JellyfinFacts(
    /** False when the platform is not supported. */
    val platformSupported: Boolean = true,
    /** Why the probe could not run, if it could not. */
    val probeFailure: String? = null,
    val service: ServiceFacts? = null,
    val serverProcessRunning: Boolean = false,
    val serverExe: String? = null,
    val dataDirs: List<DataDirFacts> = emptyList(),
    val autostartShortcutPresent: Boolean = false,
)
