package com.calrolia.desktop.rescue

/**
 * Detects a local Jellyfin installation and carries out start and
 * autostart plans for it.
 */
interface JellyfinPresenceProbe {
    /** Gathers the current facts about the local installation. */
    suspend fun probe(): JellyfinFacts
    /** Attempts a start according to [plan]. */
    suspend fun start(plan: StartPlan): StartAttempt
    /** Applies [plan] to the autostart setting. */
    suspend fun applyAutostart(plan: AutostartPlan): AutostartAttempt
    /** Reads the public info of the server at [serverUrl]; null when unavailable. */
    suspend fun publicInfo(serverUrl: String): PublicServerInfo?
}
