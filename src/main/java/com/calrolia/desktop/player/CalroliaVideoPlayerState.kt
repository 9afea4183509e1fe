package com.calrolia.desktop.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Player backend observed by Compose. Create it with `rememberCalroliaVideoPlayerState()`, which
 * releases the native player when the composable leaves.
 */
interface CalroliaVideoPlayerState {
    /**
     * On Desktop these values are refreshed by the 100 ms sampling loop in
     * rememberCalroliaVideoPlayerState.
     */
    val sliderPos: Float
    val isPlaying: Boolean
    val isLoading: Boolean
    val hasMedia: Boolean
    val error: String?

    var onPlaybackEnded: (() -> Unit)?
    var volume: Float
    var playbackSpeed: Float
    val isPipSupported: Boolean

    /** Audio track names as the engine reports them, in engine order. Empty by default. */
    val audioTrackNames: List<String>
        get() = emptyList()

    /** Engine ordinal of the audio track currently selected, or null when unknown. Null by default. */
    val selectedAudioOrdinal: Int?
        get() = null

    fun openUri(uri: String)
    fun play()
    fun pause()
    fun seekTo(position: Float)
    suspend fun enterPip()

    /** Selects the audio track with this engine ordinal. No-op by default. */
    fun selectAudioOrdinal(ordinal: Int) {}

    /** Sets the preferred audio language for the opened media, or null for none. No-op by default. */
    fun setPreferredAudioLanguage(language: String?) {}

    /**
     * Each backend supplies its own composable video surface, placed by the caller through
     * modifier.
     */
    @Composable
    fun Surface(modifier: Modifier)
}
