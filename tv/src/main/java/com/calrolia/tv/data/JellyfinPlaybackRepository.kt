/*
 * Turns a Jellyfin item id into a PlaybackTarget for the player and reports playback state back to
 * the server. resolve asks for PlaybackInfo with the device profile, a bitrate cap and an optional
 * burned-in subtitle. It then takes the transcoding URL or a static stream URL, gathers subtitle
 * and audio tracks, skip segments and viewer counts, and stores the target per item in
 * lastTargets. The report methods convert milliseconds to server ticks and echo the target's media
 * source and play session ids, so they expect a target that came from resolve. nextUp and chapters
 * read item metadata only.
 */
package com.calrolia.tv.data

import com.calrolia.tv.model.Chapter
import com.calrolia.tv.player.AudioLanguages
import com.calrolia.tv.player.AudioStreamTrack
import com.calrolia.tv.player.PlaybackPrefs
import com.calrolia.tv.source.funnelBaseUrl
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinSession
import com.calrolia.tv.source.jellyfin.wire
import java.util.concurrent.ConcurrentHashMap
import org.jellyfin.sdk.api.client.extensions.mediaInfoApi
import org.jellyfin.sdk.api.client.extensions.mediaSegmentsApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.sessionApi
import org.jellyfin.sdk.api.client.extensions.subtitleApi
import org.jellyfin.sdk.api.client.extensions.tvShowsApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.api.client.extensions.videosApi
import org.jellyfin.sdk.api.client.util.AuthorizationHeaderBuilder
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.MediaSegmentDto
import org.jellyfin.sdk.model.api.MediaSegmentType
import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.MediaStream
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.PlayMethod
import org.jellyfin.sdk.model.api.PlaybackInfoDto
import org.jellyfin.sdk.model.api.PlaybackOrder
import org.jellyfin.sdk.model.api.PlaybackProgressInfo
import org.jellyfin.sdk.model.api.PlaybackStartInfo
import org.jellyfin.sdk.model.api.PlaybackStopInfo
import org.jellyfin.sdk.model.api.RepeatMode
import org.jellyfin.sdk.model.api.request.GetEpisodesRequest
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Plays Jellyfin titles: asks the server for PlaybackInfo with the desktop [profile], builds the stream URL and its
 * auth headers, and reports start, progress and stop. Away from home a stream starts capped at [AWAY_START_CAP_BPS]
 * unless the caller asks for a cap of its own.
 */
class JellyfinPlaybackRepository(
    private val clients: JellyfinClientProvider,
    private val classifier: TransportClassifier,
    private val profile: DeviceProfile = PlaybackProfiles.desktop(),
) : PlaybackRepository {
    /** The stream last resolved per title, for a stop reported by item id. */
    private val lastTargets = ConcurrentHashMap<String, PlaybackTarget>()

    /**
     * Throws when the server returns an error code or offers no media source. The URL, tracks and
     * segments all come from the first media source only.
     */
    override suspend fun resolve(itemId: String, startPositionMs: Long, capBps: Long?, burnInSubtitleIndex: Int?): PlaybackTarget {
        PlaybackPrefs.refresh(clients.prefs)
        val s = clients.session()
        val id = itemId.toUUID()
        val origin = awayOriginOf(s)
        // Take an item with no caller cap: at home the cap is null, so the stream is uncapped,
        // while DIRECT or FUNNEL gives 8,000,000. A caller cap of 4,000,000 wins wherever the
        // stream comes from.
        val cap = capBps ?: AWAY_START_CAP_BPS.takeIf { origin != AwayOrigin.HOME }
        // A negative index is treated as no burn-in.
        val burnIn = burnInSubtitleIndex?.takeIf { it >= 0 }
        // The request field is an Int, so caps above Int.MAX_VALUE are clamped rather than
        // overflowing. The start position goes in as ticks, so 90,000 ms becomes 900,000,000.
        val info = s.api.mediaInfoApi.getPostedPlaybackInfo(
            id,
            PlaybackInfoDto(
                userId = s.userId,
                maxStreamingBitrate = cap?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt(),
                startTimeTicks = startPositionMs * TICKS_PER_MS,
                subtitleStreamIndex = burnIn,
                deviceProfile = profile,
                // A burned-in track needs the picture re-encoded.
                enableDirectPlay = burnIn == null,
                enableDirectStream = burnIn == null,
                enableTranscoding = true,
                allowVideoStreamCopy = burnIn == null,
                allowAudioStreamCopy = true,
                autoOpenLiveStream = true,
                alwaysBurnInSubtitleWhenTranscoding = burnIn != null,
            ),
        ).content
        // error() throws IllegalStateException, carrying the error code's serial name to the
        // caller.
        info.errorCode?.let { error("The server can't play this title (${it.serialName}).") }
        val source = info.mediaSources.firstOrNull() ?: error("The server offered no playable version of this title.")
        val transcodingUrl = source.transcodingUrl
        // The transcoding URL is server-relative, so it is joined to the base URL with any
        // trailing slash removed, and credentials are stripped because auth travels in
        // authHeaders. Without a transcoding URL, a static direct stream URL is built for the
        // chosen source and play session.
        val streamUrl = if (transcodingUrl != null) {
            stripUrlCredentials(s.api.baseUrl.orEmpty().trimEnd('/') + transcodingUrl)
        } else {
            s.api.videosApi.getVideoStreamUrl(
                itemId = id,
                static = true,
                mediaSourceId = source.id,
                playSessionId = info.playSessionId,
                tag = source.eTag,
            )
        }
        // Whether a stream counts as a transcode depends only on whether the server returned a
        // transcoding URL.
        val isTranscode = transcodingUrl != null
        val streams = source.mediaStreams.orEmpty()
        // Text subtitles get sidecar URLs. Image-based ones are listed with an empty URL as
        // burn-in choices.
        val subtitles = streams.filter { it.type == MediaStreamType.SUBTITLE }
        val sourceBitrate = source.bitrate?.toLong()
        // runtimeMs is 0 when the runtime is unknown. burnedInSubtitleIndex stays null unless the
        // returned URL actually asks for SubtitleMethod=Encode (matched case-insensitively).
        // loweredAtStart: a transcode of a 20 Mbps source under an 8 Mbps cap is true, a 5 Mbps
        // source under the same cap is false, and an unknown source bitrate counts as lowered.
        // Failed segment or session lookups give an empty list or 0 instead of failing the
        // resolve. An audio ordinal is the track's position among audio streams, not its server
        // index.
        val target = PlaybackTarget(
            itemId = itemId,
            streamUrl = streamUrl,
            startPositionMs = startPositionMs,
            runtimeMs = (source.runTimeTicks ?: 0L) / TICKS_PER_MS,
            isTranscode = isTranscode,
            subtitles = subtitles.filter { it.isTextSubtitleStream }.map { textTrack(s, id, source, it) },
            burnInSubtitles = subtitles.filterNot { it.isTextSubtitleStream }.map { track(it, url = "") },
            burnedInSubtitleIndex = burnIn?.takeIf { isTranscode && transcodingUrl.orEmpty().contains("SubtitleMethod=Encode", true) },
            authHeaders = authHeaders(s),
            skipSegments = runCatching { segments(s, id) }.getOrDefault(emptyList()),
            audioTracks = streams.filter { it.type == MediaStreamType.AUDIO }.mapIndexed { ordinal, it ->
                AudioStreamTrack(ordinal, AudioLanguages.iso1(it.language) ?: it.language, it.title ?: it.displayTitle, it.channels, it.isDefault)
            },
            capBps = cap,
            sourceBitrateBps = sourceBitrate,
            loweredAtStart = isTranscode && cap != null && (sourceBitrate == null || sourceBitrate > cap),
            awayOrigin = origin,
            remoteViewers = if (origin == AwayOrigin.HOME) 0 else runCatching { otherViewers(s) }.getOrDefault(0),
            mediaSourceId = source.id,
            playSessionId = info.playSessionId,
        )
        // Each resolve replaces the item's entry, so the id-only stop reports the stream resolved
        // most recently.
        lastTargets[itemId] = target
        return target
    }

    /**
     * Progress and stop use the same tick conversion and the target's ids. playMethod only ever
     * reports TRANSCODE or DIRECT_PLAY.
     */
    override suspend fun reportStart(target: PlaybackTarget, positionMs: Long) {
        clients.session().api.playStateApi.reportPlaybackStart(
            PlaybackStartInfo(
                canSeek = true,
                itemId = target.itemId.toUUID(),
                mediaSourceId = target.mediaSourceId,
                isPaused = false,
                isMuted = false,
                positionTicks = positionMs * TICKS_PER_MS,
                playMethod = playMethod(target),
                playSessionId = target.playSessionId,
                repeatMode = RepeatMode.REPEAT_NONE,
                playbackOrder = PlaybackOrder.DEFAULT,
            ),
        )
    }

    override suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, isPaused: Boolean) {
        clients.session().api.playStateApi.reportPlaybackProgress(
            PlaybackProgressInfo(
                canSeek = true,
                itemId = target.itemId.toUUID(),
                mediaSourceId = target.mediaSourceId,
                isPaused = isPaused,
                isMuted = false,
                positionTicks = positionMs * TICKS_PER_MS,
                playMethod = playMethod(target),
                playSessionId = target.playSessionId,
                repeatMode = RepeatMode.REPEAT_NONE,
                playbackOrder = PlaybackOrder.DEFAULT,
            ),
        )
    }

    /** Reports the stop and keeps this device's resume memo: kept mid-title, dropped near the end. */
    override suspend fun reportStopped(target: PlaybackTarget, positionMs: Long) {
        // A title with an unknown runtime (0) is never finished. With a runtime of 3,600,000 ms
        // the threshold is 3,240,000: a stop at 3,300,000 forgets the memo, and a stop at
        // 1,000,000 remembers it. The multiplication comes before the division, so integer
        // division loses no precision for a percentage.
        val finished = target.runtimeMs > 0L && positionMs >= target.runtimeMs * FINISHED_PERCENT / 100
        // The memo changes before the server call, so it stays updated even if the report throws.
        if (finished) PlaybackMemos.forget(target.itemId) else PlaybackMemos.rememberExit(target.itemId, positionMs)
        clients.session().api.playStateApi.reportPlaybackStopped(
            PlaybackStopInfo(
                itemId = target.itemId.toUUID(),
                mediaSourceId = target.mediaSourceId,
                positionTicks = positionMs * TICKS_PER_MS,
                playSessionId = target.playSessionId,
                failed = false,
            ),
        )
    }

    /**
     * Uses the target from this item's last resolve, so the stop carries that stream's ids.
     * Without one, a target built from just the id and an empty URL is reported.
     */
    override suspend fun reportStopped(itemId: String, positionMs: Long) =
        reportStopped(lastTargets[itemId] ?: PlaybackTarget(itemId = itemId, streamUrl = ""), positionMs)

    /** The episode after [itemId] in its series; NONE for anything that is not an episode or the last one. */
    override suspend fun nextUp(itemId: String): NextUpInfo {
        // Returns NONE for anything that is not an episode with a series id. The list is requested
        // from the current item, missing episodes excluded. dropWhile finds the current item in
        // the list and getOrNull(1) takes the one after it, so the last episode or an absent
        // current item gives NONE.
        PlaybackPrefs.refresh(clients.prefs)
        val s = clients.session()
        val item = s.api.userLibraryApi.getItem(itemId = itemId.toUUID(), userId = s.userId).content
        val seriesId = item.seriesId
        if (item.type != BaseItemKind.EPISODE || seriesId == null) return NextUpInfo.NONE
        val episodes = s.api.tvShowsApi.getEpisodes(
            GetEpisodesRequest(
                seriesId = seriesId,
                userId = s.userId,
                startItemId = item.id,
                isMissing = false,
                enableImages = false,
                enableUserData = true,
            ),
        ).content.items
        val next = episodes.dropWhile { it.id != item.id }.getOrNull(1) ?: return NextUpInfo.NONE
        return NextUpInfo(
            NextEpisode(
                itemId = next.id.wire(),
                seriesName = next.seriesName,
                seasonNumber = next.parentIndexNumber,
                episodeNumber = next.indexNumber,
                name = next.name.orEmpty(),
                resumeMs = (next.userData?.playbackPositionTicks ?: 0L) / TICKS_PER_MS,
            ),
            autoPlay = PlaybackPrefs.autoPlayNextEnabled,
        )
    }

    override suspend fun chapters(itemId: String): List<Chapter> {
        val s = clients.session()
        // A blank or missing chapter name becomes "Chapter n", numbered by the server's order
        // before the list is sorted by start time.
        return s.api.userLibraryApi.getItem(itemId = itemId.toUUID(), userId = s.userId).content.chapters.orEmpty()
            .mapIndexed { i, c -> Chapter(c.name?.takeIf { it.isNotBlank() } ?: "Chapter ${i + 1}", c.startPositionTicks / TICKS_PER_MS) }
            .sortedBy { it.startMs }
    }

    /** Where this session reaches the server from. */
    private suspend fun awayOriginOf(s: JellyfinSession): AwayOrigin {
        // The funnel is checked first, so a session whose base URL has the same origin as the
        // paired funnel counts as FUNNEL even when the classifier reports REMOTE.
        val funnel = clients.prefs.remoteAccess()?.hostname?.let { originOf(funnelBaseUrl(it)) }
        return when {
            funnel != null && funnel == originOf(s.api.baseUrl.orEmpty()) -> AwayOrigin.FUNNEL
            classifier.current == Transport.REMOTE -> AwayOrigin.DIRECT
            else -> AwayOrigin.HOME
        }
    }

    /** The header that signs every request of the stream (never a token in the URL). */
    private fun authHeaders(s: JellyfinSession): Map<String, String> {
        // Without an access token no header is sent. Otherwise the header carries client name and
        // version, device id and name, and the token.
        val token = s.api.accessToken ?: return emptyMap()
        val header = AuthorizationHeaderBuilder.buildHeader(
            s.api.clientInfo.name,
            s.api.clientInfo.version,
            s.api.deviceInfo.id,
            s.api.deviceInfo.name,
            token,
        )
        return mapOf("Authorization" to header)
    }

    /** A text track with its sidecar URL (credentials stripped: they ride [authHeaders]). */
    private fun textTrack(s: JellyfinSession, id: java.util.UUID, source: MediaSourceInfo, stream: MediaStream): SubtitleTrack {
        // Subtitle codecs default to srt, and subrip is requested as srt. An external delivery URL
        // is used as it stands, a relative one is joined to the base URL, and without either the
        // SDK builds the subtitle URL.
        val codec = stream.codec?.lowercase() ?: "srt"
        val delivery = stream.deliveryUrl?.let { if (stream.isExternalUrl == true) it else s.api.baseUrl.orEmpty().trimEnd('/') + it }
        val url = delivery ?: s.api.subtitleApi.getSubtitleUrl(id, source.id.orEmpty(), stream.index, if (codec == "subrip") "srt" else codec)
        return track(stream, stripUrlCredentials(url))
    }

    /**
     * The label falls back in this order: display title, title, language name, raw language code,
     * then "Subtitle" with the server index.
     */
    private fun track(stream: MediaStream, url: String) = SubtitleTrack(
        serverIndex = stream.index,
        label = stream.displayTitle ?: stream.title
            ?: stream.language?.let { AudioLanguages.of(it)?.name ?: it } ?: "Subtitle ${stream.index}",
        isForced = stream.isForced,
        codec = stream.codec?.lowercase() ?: "srt",
        url = url,
    )

    /**
     * Segments are sorted by start time after unknown kinds are dropped.
     */
    private suspend fun segments(s: JellyfinSession, id: java.util.UUID): List<SkipSegment> =
        s.api.mediaSegmentsApi.getItemSegments(id).content.items.mapNotNull(::skipSegment).sortedBy { it.startMs }

    /**
     * Outro maps to CREDITS. Other types, and segments whose end is not after their start once
     * converted to ms, are dropped.
     */
    private fun skipSegment(dto: MediaSegmentDto): SkipSegment? {
        val kind = when (dto.type) {
            MediaSegmentType.INTRO -> SkipSegment.Kind.INTRO
            MediaSegmentType.RECAP -> SkipSegment.Kind.RECAP
            MediaSegmentType.PREVIEW -> SkipSegment.Kind.PREVIEW
            MediaSegmentType.COMMERCIAL -> SkipSegment.Kind.COMMERCIAL
            MediaSegmentType.OUTRO -> SkipSegment.Kind.CREDITS
            else -> return null
        }
        return SkipSegment(kind, dto.startTicks / TICKS_PER_MS, dto.endTicks / TICKS_PER_MS).takeIf { it.endMs > it.startMs }
    }

    /** Other sessions playing something right now (the server shows them to an administrator only). */
    private suspend fun otherViewers(s: JellyfinSession): Int =
        s.api.sessionApi.getSessions(activeWithinSeconds = 120).content
            .count { it.nowPlayingItem != null && it.deviceId != s.api.deviceInfo.id }

    private fun playMethod(target: PlaybackTarget) = if (target.isTranscode) PlayMethod.TRANSCODE else PlayMethod.DIRECT_PLAY

    private companion object {
        /**
         * One millisecond is 10,000 of the server's 100-nanosecond ticks.
         */
        const val TICKS_PER_MS = 10_000L

        /** The cap a stream starts at away from home, where the home upload is the limit. */
        const val AWAY_START_CAP_BPS = 8_000_000L

        /** At or past this share of the runtime a title counts as finished. */
        const val FINISHED_PERCENT = 90L
    }
}
