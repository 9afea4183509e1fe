package com.calrolia.tv.library

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.player.AudioTrack

/** Turns catalog titles into queue tracks. */
object MusicList {
    /** The track a detail page plays. */
    fun toAudioTrack(detail: MediaDetail): AudioTrack =
        AudioTrack(detail.id, detail.name, artist = null, imageUrl = detail.imageUrl, durationMs = detail.runtimeMs)

    /** The track a folder listing holds; a music card's subtitle is its artist. */
    fun toAudioTrack(card: MediaCard): AudioTrack =
        AudioTrack(card.id, card.name, artist = card.subtitle, imageUrl = card.imageUrl, durationMs = card.runtimeMs)
}
