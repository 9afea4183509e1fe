package com.calrolia.tv.player

/** Decides whether Space goes to the music player (play/pause) or stays with the screen. */
object MusicSpaceKey {
    /** What the decision looks at: whether the screen uses Space itself (video, reader, text entry) and the music. */
    data class SpaceKeyState(val screenUsesSpace: Boolean, val music: AudioPlayerState?)

    /** True when music has a current track and the screen leaves Space alone. */
    fun consumes(state: SpaceKeyState): Boolean = state.music?.current != null && !state.screenUsesSpace
}
