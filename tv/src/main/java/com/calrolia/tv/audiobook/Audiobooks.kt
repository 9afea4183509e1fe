package com.calrolia.tv.audiobook

import com.calrolia.tv.library.MusicList
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.player.AudioTrack

/** Audiobooks play in the music player and, unlike music, resume where they were left. */
object Audiobooks {
    fun isAudiobook(itemType: String): Boolean = itemType == "AudioBook"

    /** The queue that plays [detail]: the book as one track. */
    fun toQueue(detail: MediaDetail): List<AudioTrack> = listOf(MusicList.toAudioTrack(detail))
}
