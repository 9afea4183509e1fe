package com.calrolia.desktop.rescue

/**
 * How this PC's server is started: either a Windows service is started ([StartService]) or the
 * server is launched as a plain process ([LaunchServer]).
 */
sealed interface StartPlan {
    /**
     * Starts the named Windows service; when asked, it is enabled before the start.
     */
    data class StartService(
        val serviceName: String,
        /** Whether the service is enabled before it is started. */
        val enableFirst: Boolean,
        /** Whether admin rights are needed to enable and/or start it. */
        val elevated: Boolean,
    ) : StartPlan

    /**
     * Runs [exePath] as a plain process instead of going through a Windows service.
     */
    data class LaunchServer(val exePath: String, val dataDir: String) : StartPlan
}
