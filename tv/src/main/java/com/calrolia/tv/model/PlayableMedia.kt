package com.calrolia.tv.model

/** What this surface can play beyond video; each surface sets the capabilities it has. */
object PlayableMedia {
    @Volatile
    var audioSupported: Boolean = false

    @Volatile
    var audiobooksSupported: Boolean = false

    /** Whether [itemType] is a single music track. */
    fun isAudioTrack(itemType: String): Boolean = itemType == "Audio"
}
