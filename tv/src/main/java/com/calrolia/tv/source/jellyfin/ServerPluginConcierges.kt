package com.calrolia.tv.source.jellyfin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.HttpMethod
import org.jellyfin.sdk.api.client.extensions.packageApi
import org.jellyfin.sdk.api.client.extensions.pluginsApi
import org.jellyfin.sdk.model.api.PluginInfo
import org.jellyfin.sdk.model.api.PluginStatus
import org.jellyfin.sdk.model.api.RepositoryInfo

/** The drivers of the server plugins the player can use: media segments (Intro Skipper) and subtitles (Open Subtitles). */
class ServerPluginConcierges(clients: JellyfinClientProvider) {
    val segments: SegmentConcierge = SegmentConcierge(clients)
    val subtitles: SubtitleConcierge = SubtitleConcierge(clients)
}

/** Where a server plugin stands. */
internal enum class PluginState { NOT_INSTALLED, RESTART_NEEDED, ACTIVE, NOT_WORKING }

/**
 * One plugin, installed from the server's catalog with the owner's session. [repository] is added to the server's
 * plugin repositories first when the plugin is not in Jellyfin's own.
 */
internal class ServerPlugin(
    private val clients: JellyfinClientProvider,
    private val name: String,
    private val repository: RepositoryInfo? = null,
) {
    /** Set once this process installed the plugin: the server lists it only after a restart. */
    @Volatile
    private var installedHere = false

    /** Throws when the server refuses or the plugin is not in its catalog. */
    suspend fun install() {
        val api = clients.ownerSession().api
        repository?.let { repo ->
            val repos = api.packageApi.getRepositories().content
            // The SDK encodes a body by its runtime class, and a plain List has no serializer: send a JSON array.
            if (repos.none { it.url.equals(repo.url, ignoreCase = true) }) {
                api.request(HttpMethod.POST, "/Repositories", emptyMap(), emptyMap(), Json.encodeToJsonElement(repos + repo))
            }
        }
        val pkg = api.packageApi.getPackages().content.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: error("$name is not in your server's plugin catalog.")
        // No version: the server picks the newest one that fits it.
        api.packageApi.installPackage(pkg.name, pkg.guid, null, pkg.versions.firstOrNull()?.repositoryUrl ?: repository?.url)
        installedHere = true
    }

    /** Uninstalls the plugin; nothing to do when it is not there. */
    suspend fun remove() {
        val api = clients.ownerSession().api
        val plugin = installed(api) ?: return
        api.pluginsApi.uninstallPlugin(plugin.id)
        installedHere = false
    }

    /** The plugin's state, or null when the server can't be asked. */
    suspend fun state(): PluginState? = runCatching {
        val plugin = installed(clients.ownerSession().api)
        when (plugin?.status) {
            null -> if (installedHere) PluginState.RESTART_NEEDED else PluginState.NOT_INSTALLED
            PluginStatus.ACTIVE -> PluginState.ACTIVE
            PluginStatus.RESTART, PluginStatus.DELETED -> PluginState.RESTART_NEEDED
            else -> PluginState.NOT_WORKING
        }
    }.getOrNull()

    private suspend fun installed(api: ApiClient): PluginInfo? =
        api.pluginsApi.getPlugins().content.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
