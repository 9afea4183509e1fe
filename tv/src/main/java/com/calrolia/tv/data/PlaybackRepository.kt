package com.calrolia.tv.data

import com.calrolia.tv.model.Chapter

/** Turns titles into playable streams and tells the server how playback goes. */
interface PlaybackRepository {
    /**
     * The stream for [itemId] from [startPositionMs]. [capBps] asks for a lowered bitrate; [burnInSubtitleIndex]
     * is -1 for no burned-in track, null for no request, n to burn track n.
     */
    suspend fun resolve(itemId: String, startPositionMs: Long, capBps: Long?, burnInSubtitleIndex: Int?): PlaybackTarget

    /** Playback started at [positionMs] (after any resume seek). */
    suspend fun reportStart(target: PlaybackTarget, positionMs: Long)

    suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, isPaused: Boolean)

    suspend fun reportStopped(target: PlaybackTarget, positionMs: Long)

    /** Stopped at [positionMs] on the stream last resolved for [itemId]. */
    suspend fun reportStopped(itemId: String, positionMs: Long)

    /** The episode that follows [itemId], or [NextUpInfo.NONE]. */
    suspend fun nextUp(itemId: String): NextUpInfo

    suspend fun chapters(itemId: String): List<Chapter>
}
