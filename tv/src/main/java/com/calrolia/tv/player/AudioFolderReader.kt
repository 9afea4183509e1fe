package com.calrolia.tv.player

/** Reads the playable tracks of one folder, in play order. */
interface AudioFolderReader {
    suspend fun tracks(): List<AudioTrack>
}
