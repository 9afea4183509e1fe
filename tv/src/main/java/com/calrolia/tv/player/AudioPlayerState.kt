package com.calrolia.tv.player

/** What the music player holds: the queue, the loaded index, the engine's state and position. */
data class AudioPlayerState(
    val queue: List<AudioTrack> = emptyList(),
    val index: Int = -1,
    val playback: AudioPlaybackState = AudioPlaybackState.IDLE,
    val positionMs: Long = 0L,
    /** Whether the queue is an audiobook, which resumes where it stopped. */
    val audiobook: Boolean = false,
    /** The folder the queue was read from; null for a list of tracks. */
    val folderId: String? = null,
    /** Why the last play request did not start, until the next one does. */
    val error: String? = null,
    /** Bumped for every new queue, so the same index in a new queue counts as a new track. */
    internal val generation: Long = 0L,
) {
    /** The track loaded, or null when nothing is. */
    val current: AudioTrack? get() = queue.getOrNull(index)
}
