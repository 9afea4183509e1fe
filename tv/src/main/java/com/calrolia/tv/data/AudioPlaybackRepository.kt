package com.calrolia.tv.data

import com.calrolia.tv.player.AudioEngineItem
import com.calrolia.tv.player.AudioTrack
import kotlinx.coroutines.flow.Flow

/** The server side of music and audiobooks: streams for tracks, play reports and the normalization setting. */
interface AudioPlaybackRepository {
    /** Whether volume normalization is on; followed for as long as music runs. */
    val volumeNormalization: Flow<Boolean>

    /** One engine item per track, in order: stream url, request headers and loudness gains. */
    suspend fun streams(tracks: List<AudioTrack>): List<AudioEngineItem>

    suspend fun reportStart(track: AudioTrack, positionMs: Long)

    suspend fun reportProgress(track: AudioTrack, positionMs: Long, isPaused: Boolean)
}
