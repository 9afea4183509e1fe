/*
 * Turns audio tracks into playable stream items and reports playback to the server. Each call
 * takes the current session from the client provider. streams builds one universal-audio URL per
 * track and attaches the same auth headers to each item. It also attaches normalization gains,
 * found by a lookup of the tracks and then of their albums. reportStart and reportProgress send
 * positions converted to server ticks.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.player.AudioEngineItem
import com.calrolia.tv.player.AudioTrack
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.libraryApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.universalAudioApi
import org.jellyfin.sdk.api.client.util.AuthorizationHeaderBuilder
import org.jellyfin.sdk.model.api.MediaStreamProtocol
import org.jellyfin.sdk.model.api.PlayMethod
import org.jellyfin.sdk.model.api.PlaybackOrder
import org.jellyfin.sdk.model.api.PlaybackProgressInfo
import org.jellyfin.sdk.model.api.PlaybackStartInfo
import org.jellyfin.sdk.model.api.RepeatMode
import org.jellyfin.sdk.model.api.request.GetItemsRequest
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Music and audiobooks from a Jellyfin server, for the user of the current session: universal audio streams
 * in containers the desktop decoders play (the server transcodes the rest to mp3), with the server's track and
 * album normalization gains.
 */
class JellyfinAudioPlaybackRepository(
    private val clients: JellyfinClientProvider,
    override val volumeNormalization: Flow<Boolean>,
) : AudioPlaybackRepository {

    /**
     * Keeps the order and length of tracks. Only the gain lookup talks to the server here.
     */
    override suspend fun streams(tracks: List<AudioTrack>): List<AudioEngineItem> {
        val s = clients.session()
        // Built once and shared by every returned item, since all the URLs belong to the same
        // session.
        val headers = jellyfinAuthHeaders(s.api)
        // Gains are enrichment: without them the tracks play at source level.
        val gains = runCatching { gains(s, tracks) }.getOrDefault(emptyMap())
        return tracks.map { track ->
            val id = track.id.toUUID()
            // Containers in CONTAINERS stream as they are; anything else is transcoded to mp3 over
            // plain HTTP. With redirection off, the URL stays on this server.
            val url = s.api.universalAudioApi.getUniversalAudioStreamUrl(
                itemId = id,
                container = CONTAINERS,
                userId = s.userId,
                deviceId = s.api.deviceInfo.id,
                audioCodec = TRANSCODE_CODEC,
                transcodingContainer = TRANSCODE_CODEC,
                transcodingProtocol = MediaStreamProtocol.HTTP,
                enableRedirection = false,
            )
            // A track the lookup did not return, or every track when the lookup failed, gets no
            // track or album gain.
            val (trackGain, albumGain) = gains[id] ?: (null to null)
            AudioEngineItem(track.id, url, track.title, headers, trackGain, albumGain)
        }
    }

    /**
     * For example, positionMs 1,500 becomes 15,000,000 ticks.
     */
    override suspend fun reportStart(track: AudioTrack, positionMs: Long) {
        val s = clients.session()
        s.api.playStateApi.reportPlaybackStart(
            PlaybackStartInfo(
                canSeek = true,
                itemId = track.id.toUUID(),
                isPaused = false,
                isMuted = false,
                positionTicks = positionMs * TICKS_PER_MS,
                playMethod = PlayMethod.DIRECT_STREAM,
                repeatMode = RepeatMode.REPEAT_NONE,
                playbackOrder = PlaybackOrder.DEFAULT,
            ),
        )
    }

    /**
     * The same report as reportStart, except that the paused flag comes from the caller.
     */
    override suspend fun reportProgress(track: AudioTrack, positionMs: Long, isPaused: Boolean) {
        val s = clients.session()
        s.api.playStateApi.reportPlaybackProgress(
            PlaybackProgressInfo(
                canSeek = true,
                itemId = track.id.toUUID(),
                isPaused = isPaused,
                isMuted = false,
                positionTicks = positionMs * TICKS_PER_MS,
                playMethod = PlayMethod.DIRECT_STREAM,
                repeatMode = RepeatMode.REPEAT_NONE,
                playbackOrder = PlaybackOrder.DEFAULT,
            ),
        )
    }

    /** Each track's own gain and its album's, by item id. */
    private suspend fun gains(s: JellyfinSession, tracks: List<AudioTrack>): Map<UUID, Pair<Float?, Float?>> {
        // The ids are made distinct, so a queue that repeats a track asks for it only once.
        val items = s.api.itemsApi.getItems(GetItemsRequest(userId = s.userId, ids = tracks.map { it.id.toUUID() }.distinct()))
            .content.items
        val albumIds = items.mapNotNull { it.albumId }.distinct()
        // The second request goes out only when at least one track names an album. It maps each
        // album id to that album's own gain.
        val albums = if (albumIds.isEmpty()) emptyMap() else s.api.itemsApi.getItems(GetItemsRequest(userId = s.userId, ids = albumIds))
            .content.items.associate { it.id to it.normalizationGain }
        // For example, a track with gain -3.2 in an album with gain -4.0 maps to (-3.2, -4.0). A
        // track with no album maps to (its gain, null).
        return items.associate { it.id to (it.normalizationGain to it.albumId?.let(albums::get)) }
    }

    private companion object {
        /**
         * Jellyfin positions count 100-nanosecond ticks, so one millisecond is 10,000 ticks.
         */
        const val TICKS_PER_MS = 10_000L
        const val TRANSCODE_CODEC = "mp3"
        /**
         * The containers offered to the server for direct streaming.
         */
        val CONTAINERS = listOf("mp3", "flac", "ogg", "oga", "opus", "wav", "webma")
    }
}

/** The Authorization header a request outside the SDK needs to act as [api]'s session. */
internal fun jellyfinAuthHeaders(api: ApiClient): Map<String, String> = mapOf(
    "Authorization" to AuthorizationHeaderBuilder.buildHeader(
        api.clientInfo.name,
        api.clientInfo.version,
        api.deviceInfo.id,
        api.deviceInfo.name,
        api.accessToken,
    ),
)

/** The reader's reference to comic [itemId]: its file download and the headers it needs. */
internal fun jellyfinComicRef(api: ApiClient, itemId: UUID): ComicRef =
    ComicRef(itemId.wire(), api.libraryApi.getDownloadUrl(itemId), jellyfinAuthHeaders(api))
