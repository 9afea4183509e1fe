package com.calrolia.tv.source.jellyfin

import org.jellyfin.sdk.model.api.RepositoryInfo

/** Where Intro Skipper stands on the server. */
enum class SegmentSetup { NOT_INSTALLED, RESTART_NEEDED, ACTIVE, NOT_WORKING }

/**
 * Looks after Intro Skipper, the server plugin that finds intros and credits and publishes them as media segments
 * (the skip buttons). Install and remove take effect after Jellyfin restarts.
 */
class SegmentConcierge(clients: JellyfinClientProvider) {
    private val plugin = ServerPlugin(
        clients,
        "Intro Skipper",
        RepositoryInfo(name = "Intro Skipper", url = "https://intro-skipper.org/manifest.json", enabled = true),
    )

    /** Throws when the server could not install it. */
    suspend fun install() = plugin.install()

    suspend fun remove() = plugin.remove()

    /** Null when the server can't be asked. */
    suspend fun status(): SegmentSetup? = plugin.state()?.let { SegmentSetup.valueOf(it.name) }
}
