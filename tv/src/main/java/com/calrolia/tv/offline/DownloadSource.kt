package com.calrolia.tv.offline

import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.wire
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.libraryApi
import org.jellyfin.sdk.api.client.extensions.subtitleApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.api.client.extensions.videosApi
import org.jellyfin.sdk.api.client.util.AuthorizationHeaderBuilder
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.MediaType
import org.jellyfin.sdk.model.serializer.toUUID

/** What the server says about a title before it is copied. */
internal data class ItemFacts(
    val name: String?,
    val itemType: String?,
    val runtimeMs: Long?,
    val seriesName: String?,
    val seriesId: String?,
    val season: Int?,
    val episode: Int?,
    /** The media file's name in the title folder. */
    val fileName: String,
    /** The whole size; unknown for a copy the server converts. */
    val sizeBytes: Long?,
    /** Whether an interrupted copy may go on from where it stopped (byte ranges of the server's own file). */
    val resumable: Boolean,
    val mediaSourceId: String?,
    val subtitles: List<SubtitleFacts>,
)

/** A text subtitle stream of the title. */
internal data class SubtitleFacts(val index: Int, val label: String, val isForced: Boolean)

/**
 * Where downloads come from: Jellyfin's item download route for the server's own file, its video stream route
 * for a converted copy, and its subtitle route for SRT sidecars. It uses the session of the current transport.
 */
class DownloadSource(
    private val clients: JellyfinClientProvider,
    private val http: OkHttpClient = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build(),
) {
    internal suspend fun describe(itemId: String, quality: DownloadQuality): ItemFacts {
        val s = clients.session()
        val dto = s.api.userLibraryApi.getItem(itemId = itemId.toUUID(), userId = s.userId).content
        val source = dto.mediaSources?.firstOrNull()
        val converted = converts(dto.mediaType, quality)
        val ext = if (converted) "mkv" else (source?.container ?: dto.container)?.substringBefore(',')?.takeIf { it.isNotBlank() } ?: "bin"
        return ItemFacts(
            name = dto.name,
            itemType = dto.type.serialName,
            runtimeMs = dto.runTimeTicks?.let { it / 10_000 },
            seriesName = dto.seriesName,
            seriesId = dto.seriesId?.wire(),
            season = dto.parentIndexNumber,
            episode = dto.indexNumber,
            fileName = safeName(dto.name ?: itemId) + "." + ext,
            sizeBytes = if (converted) null else source?.size,
            resumable = !converted,
            mediaSourceId = source?.id,
            subtitles = source?.mediaStreams.orEmpty()
                .filter { it.type == MediaStreamType.SUBTITLE && it.isTextSubtitleStream }
                .map { SubtitleFacts(it.index, it.displayTitle ?: it.language ?: "Subtitles ${it.index}", it.isForced) },
        )
    }

    /** Opens the title's bytes from [fromByte] on (a resumable copy only); the caller closes the response. */
    internal suspend fun open(itemId: String, quality: DownloadQuality, facts: ItemFacts, fromByte: Long): Response {
        val api = clients.session().api
        val id = itemId.toUUID()
        val url = if (!facts.resumable) {
            api.videosApi.getVideoStreamUrl(
                itemId = id,
                container = "mkv",
                static = false,
                mediaSourceId = facts.mediaSourceId,
                videoCodec = "h264",
                audioCodec = "aac",
                videoBitRate = quality.videoBitrateBps?.toInt(),
                audioBitRate = AUDIO_BITRATE,
            )
        } else {
            api.libraryApi.getDownloadUrl(id)
        }
        return get(api, url, fromByte.takeIf { it > 0 && facts.resumable })
    }

    /** Saves one subtitle stream as SRT in [dest]. */
    internal suspend fun saveSubtitle(itemId: String, facts: ItemFacts, subtitle: SubtitleFacts, dest: File) {
        val api = clients.session().api
        val url = api.subtitleApi.getSubtitleUrl(
            routeItemId = itemId.toUUID(),
            routeMediaSourceId = facts.mediaSourceId ?: itemId,
            routeIndex = subtitle.index,
            routeFormat = "srt",
        )
        get(api, url, null).use { response ->
            withContext(Dispatchers.IO) { dest.outputStream().use { out -> response.body.byteStream().copyTo(out) } }
        }
    }

    private suspend fun get(api: ApiClient, url: String, fromByte: Long?): Response = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
            .header("Authorization", authorization(api))
            .apply { if (fromByte != null) header("Range", "bytes=$fromByte-") }
            .build()
        val response = http.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw DownloadRefused(response.code)
        }
        response
    }

    private fun authorization(api: ApiClient): String = AuthorizationHeaderBuilder.buildHeader(
        api.clientInfo.name,
        api.clientInfo.version,
        api.deviceInfo.id,
        api.deviceInfo.name,
        api.accessToken,
    )

    private fun converts(type: MediaType?, quality: DownloadQuality): Boolean = type == MediaType.VIDEO && quality.videoBitrateBps != null

    private companion object {
        const val AUDIO_BITRATE = 192_000
    }
}

/** The server answered a download with [status]. */
internal class DownloadRefused(val status: Int) : IOException("The server answered $status")
