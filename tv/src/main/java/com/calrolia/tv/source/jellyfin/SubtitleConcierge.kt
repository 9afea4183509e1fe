/*
 * Installs the subtitle server plugin and reports its state through the shared ServerPlugin
 * helper, and also serves as the player's SubtitleFinder by having the server search and download
 * subtitles. search turns the server's results into ranked options, or returns an empty list with
 * one message line. When nothing is found, status() decides whether that line blames an unset
 * plugin or a plain miss. fetch starts the download, then polls the item's count of subtitle
 * streams until it rises or the checks run out. Errors other than cancellation become
 * viewer-facing lines built by failureLine.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.player.AudioLanguages
import com.calrolia.tv.player.SubtitleFetch
import com.calrolia.tv.player.SubtitleFetchOutcome
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleOption
import com.calrolia.tv.player.SubtitleSearchResult
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.subtitleApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.RemoteSubtitleInfo
import org.jellyfin.sdk.model.serializer.toUUID

/** Where Open Subtitles stands on the server. */
enum class SubtitleSetup { NOT_INSTALLED, RESTART_NEEDED, ACTIVE, NOT_WORKING }

/**
 * Looks after Open Subtitles, the server plugin that finds subtitles online, and searches and fetches through it.
 * The viewer signs the plugin in to their subtitle account from Jellyfin itself.
 */
class SubtitleConcierge(private val clients: JellyfinClientProvider) : SubtitleFinder {
    private val plugin = ServerPlugin(clients, "Open Subtitles")

    /** Throws when the server could not install it. */
    suspend fun install() = plugin.install()

    /** Null when the server can't be asked. */
    suspend fun status(): SubtitleSetup? = plugin.state()?.let { SubtitleSetup.valueOf(it.name) }

    /** The server's finds in [language] (English when none is given), best matches first; failures come back as a message. */
    override suspend fun search(itemId: String, language: String?): SubtitleSearchResult {
        val wanted = language?.let { AudioLanguages.of(it) } ?: AudioLanguages.of("en")
        // When AudioLanguages has no entry, the raw language string is sent as given, and "eng" is
        // used only when no language was passed.
        val code = wanted?.iso2 ?: language ?: "eng"
        val found = try {
            val s = clients.session()
            s.api.subtitleApi.searchRemoteSubtitles(itemId.toUUID(), code, false).content
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported to the viewer
            // as a failed search.
            throw e
        } catch (e: Throwable) {
            return SubtitleSearchResult(emptyList(), failureLine(e, "search for subtitles"))
        }
        if (found.isEmpty()) {
            // A null status means the server couldn't be asked, and that case falls through to the
            // plain "not found" line.
            val setup = status()
            val line = if (setup != null && setup != SubtitleSetup.ACTIVE) {
                "Your server has no subtitle source yet. Set up Open Subtitles in Settings, then sign it in from Jellyfin."
            } else {
                "No ${wanted?.name ?: code} subtitles found for this title."
            }
            return SubtitleSearchResult(emptyList(), line)
        }
        // Entries without an id are dropped because the id is force-unwrapped below and is what
        // fetch needs. Hash matches sort first, then by download count, with a missing count taken
        // as 0, so a hash match with 5 downloads ranks above a non-match with 900.
        val options = found.filter { !it.id.isNullOrBlank() }
            .sortedWith(compareByDescending<RemoteSubtitleInfo> { it.isHashMatch == true }.thenByDescending { it.downloadCount ?: 0 })
            .map {
                SubtitleOption(
                    id = it.id!!,
                    name = it.name?.takeIf { n -> n.isNotBlank() } ?: "Subtitle",
                    provider = it.providerName,
                    language = it.threeLetterIsoLanguageName,
                    format = it.format,
                    downloads = it.downloadCount,
                    matchesFile = it.isHashMatch == true,
                )
            }
        return SubtitleSearchResult(options)
    }

    /** Has the server download [optionId], then waits briefly for it to show on the title. */
    override suspend fun fetch(itemId: String, optionId: String): SubtitleFetch? {
        if (optionId.isBlank()) return null
        val id = itemId.toUUID()
        // If the count can't be read, there is nothing to compare against, so the fetch is
        // reported as arrived right after the download call.
        val before = runCatching { subtitleCount(id) }.getOrNull()
        try {
            clients.session().api.subtitleApi.downloadRemoteSubtitles(id, optionId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return SubtitleFetch(SubtitleFetchOutcome.FAILED, failureLine(e, "fetch that subtitle"))
        }
        if (before == null) return SubtitleFetch(SubtitleFetchOutcome.ARRIVED, ARRIVED_LINE)
        // Waits at most ARRIVAL_CHECKS × ARRIVAL_STEP_MS, which is about ten seconds, before
        // reporting PENDING.
        repeat(ARRIVAL_CHECKS) {
            delay(ARRIVAL_STEP_MS)
            // A failed check counts as 0, which can never exceed before, so polling simply goes
            // on.
            if ((runCatching { subtitleCount(id) }.getOrNull() ?: 0) > before) {
                return SubtitleFetch(SubtitleFetchOutcome.ARRIVED, ARRIVED_LINE)
            }
        }
        return SubtitleFetch(SubtitleFetchOutcome.PENDING, "Your server is still adding it. It will be in the subtitle menu shortly.")
    }

    private suspend fun subtitleCount(id: UUID): Int {
        val s = clients.session()
        return s.api.userLibraryApi.getItem(itemId = id, userId = s.userId).content.mediaStreams.orEmpty()
            .count { it.type == MediaStreamType.SUBTITLE }
    }

    private fun failureLine(e: Throwable, what: String): String {
        // Walks the whole cause chain, because the SDK's status exception may be wrapped. A 401 or
        // 403 wins over an I/O error anywhere in the chain.
        val status = generateSequence(e) { it.cause }.filterIsInstance<InvalidStatusException>().firstOrNull()?.status
        return when {
            status == 401 || status == 403 -> "Your account on this server isn't allowed to $what."
            generateSequence(e) { it.cause }.any { it is IOException } -> "Calrolia can't reach your server right now."
            else -> "Your server couldn't $what right now."
        }
    }

    private companion object {
        const val ARRIVAL_CHECKS = 10
        const val ARRIVAL_STEP_MS = 1_000L
        const val ARRIVED_LINE = "Subtitles added - picking up where you were."
    }
}
