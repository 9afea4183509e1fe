package com.calrolia.desktop.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.calrolia.desktop.DevMute
import com.calrolia.desktop.ExitBarrier
import com.calrolia.desktop.vlc.VlcOptions
import com.calrolia.desktop.vlc.VlcPlaybackState
import com.calrolia.desktop.vlc.VlcRuntime
import com.calrolia.desktop.vlc.VlcSurfaceState
import com.calrolia.desktop.vlc.VlcVideoEngine
import com.calrolia.desktop.vlc.VlcVideoSurface
import com.calrolia.desktop.vlc.VlcVolume
import com.calrolia.tv.data.DevConfig
import com.calrolia.tv.player.AudioLanguages

import java.util.concurrent.Executors

/**
 * The desktop's [CalroliaVideoPlayerState], backed by libVLC through a [VlcVideoEngine]
 * whose frames are drawn into Compose by [VlcSurfaceState]. PiP is not supported.
 *
 * [sample] flattens the engine's state into the readout fields.
 */
class VlcPlayerState private constructor(
    private val engine: VlcVideoEngine?,
    private val surface: VlcSurfaceState,
    startupError: String?,
) : CalroliaVideoPlayerState {

    /** Live position 0–[SLIDER_SCALE]. */
    override var sliderPos by mutableStateOf(0f)
        private set

    override var isPlaying by mutableStateOf(false)
        private set

    override var isLoading by mutableStateOf(false)
        private set

    override var hasMedia by mutableStateOf(false)
        private set

    override var error: String? by mutableStateOf(startupError)
        private set

    /** Stored on the caller's thread; the engine gets the effective level on its own thread. */
    override var volume: Float = 1f
        set(value) {
            // A request of 1.5 is stored as 1.
            field = value.coerceIn(0f, 1f)
            val effective = DevMute.effectiveVolume(field)
            onEngineThread { it.setVolume(effective) }
        }

    override var playbackSpeed: Float = 1f
        set(value) {
            field = value
            onEngineThread { it.setRate(value) }
        }

    override var onPlaybackEnded: (() -> Unit)? = null

    override val isPipSupported: Boolean = false

    // ── Audio tracks: published as ordinals, mapped to the engine's track ids. ──

    override var audioTrackNames by mutableStateOf<List<String>>(emptyList())
        private set

    override var selectedAudioOrdinal by mutableStateOf<Int?>(null)
        private set

    /** Engine audio-track ids per published ordinal (negative ids filtered out). */
    private var audioIds: List<Int> = emptyList()

    @Volatile // written on the caller's thread; the engine thread reads it at open
    private var preferredAudioLanguage: String? = null

    private var samplesSinceAudioRead = AUDIO_READ_EVERY // read on the first playable sample

    /** Single daemon thread for engine calls that may block, so the controls
     *  return immediately. */
    private val engineThread = Executors.newSingleThreadExecutor { task ->
        Thread(task, "calrolia-vlc-engine").apply { isDaemon = true }
    }

    /** True once released; late engine-thread work must not touch a freed engine. */
    @Volatile
    private var closed = false

    /**
     * Engine-less states drop every call. The outer runCatching swallows the executor's rejection
     * once shutdown has run, so a late control call after close is a no-op. A failing block
     * surfaces as the error text, falling back to the exception's class name when it has no
     * message.
     */
    private fun onEngineThread(block: (VlcVideoEngine) -> Unit) {
        val target = engine ?: return
        if (closed) return
        runCatching {
            engineThread.execute {
                if (closed) return@execute // released while queued
                runCatching { block(target) }.exceptionOrNull()?.let {
                    error = it.message ?: it::class.simpleName
                }
            }
        }
    }

    /** Opens [uri] with the preferred audio language, then applies mute/volume. */
    override fun openUri(uri: String) {
        if (engine == null) return // no runtime: the error state already says so
        // Set before queueing so the UI shows loading at once. The next sample recomputes it from
        // the engine.
        isLoading = true
        onEngineThread {
            it.open(uri, audioLanguageOptions(preferredAudioLanguage))
            applyAudio(it)
        }
    }

    /** The effective mute/volume onto [target]; runs on the engine thread. */
    private fun applyAudio(target: VlcVideoEngine) {
        target.setMuted(DevMute.muted())
        target.setVolume(DevMute.effectiveVolume(volume))
    }

    private fun applyAudio() = onEngineThread { applyAudio(it) }

    override fun play() = onEngineThread { it.play() }

    override fun setPreferredAudioLanguage(language: String?) {
        preferredAudioLanguage = language
    }

    override fun selectAudioOrdinal(ordinal: Int) = onEngineThread { target ->
        audioIds.getOrNull(ordinal)?.let { id ->
            if (target.selectAudioTrack(id)) selectedAudioOrdinal = ordinal
            // Re-applied whether or not the switch succeeded.
            applyAudio(target)
        }
    }

    /**
     * Reads the audio tracks' ids and names and the current selection back into
     * state. Called from [sample] on the engine thread.
     */
    private fun readAudio(target: VlcVideoEngine) {
        // Drop negative ids, keeping ids and names in lockstep for the ordinal mapping.
        val tracks = target.audioTracks().filter { it.id >= 0 }
        val ids = tracks.map { it.id }
        // Assigned only when changed, so an unchanged re-read every poll does not write the
        // Compose state.
        if (ids != audioIds) audioIds = ids
        val names = tracks.map { it.name }
        if (names != audioTrackNames) audioTrackNames = names
        val selectedId = target.selectedAudioTrack()
        // A selected id that is not in the filtered list, or no selection, publishes a null
        // ordinal.
        val ordinal = ids.indexOf(selectedId).takeIf { it >= 0 }
        if (ordinal != selectedAudioOrdinal) selectedAudioOrdinal = ordinal
    }

    override fun pause() = onEngineThread { it.pause() }

    override fun seekTo(position: Float) {
        // A slider position of 250 seeks to 0.25. Positions outside 0..1000 clamp to the start or
        // end.
        val fraction = (position / SLIDER_SCALE).coerceIn(0f, 1f)
        onEngineThread { it.setPositionFraction(fraction) }
    }

    override suspend fun enterPip() = Unit // PiP is not supported

    /** A black box without an engine, else the engine's frames. */
    @Composable
    override fun Surface(modifier: Modifier) {
        val target = engine
        if (target == null) Box(modifier.background(Color.Black))
        else {
            // Keyed on the engine so the same lambda is kept across recompositions.
            val frameInfo = remember(target) { { target.frameInfo } }
            VlcVideoSurface(target.ring, frameInfo, surface, modifier.fillMaxSize())
        }
    }

    /** Updates the readout fields from the engine; called by the player's poll every
     *  [POLL_MS]. Audio tracks are re-read every [AUDIO_READ_EVERY] samples once
     *  there is media. */
    fun sample() {
        val target = engine ?: return
        val state = target.state
        val playing = target.isPlaying
        isPlaying = playing
        hasMedia = target.everPlayable
        // Loading holds until the engine has ever been playable. Buffering while still playing
        // does not count as loading, but Opening always does.
        isLoading = !hasMedia || (!playing && state == VlcPlaybackState.Buffering) ||
            state == VlcPlaybackState.Opening
        // A fraction of 0.4 gives 400. Values outside 0..1 clamp to the slider's ends.
        sliderPos = (target.positionFraction() * SLIDER_SCALE).coerceIn(0f, SLIDER_SCALE)
        target.refreshDisplaySize()

        // A message already set, such as a failed engine call's, is kept rather than replaced by
        // the generic one.
        if (state == VlcPlaybackState.Error && error == null) {
            error = ENGINE_ERROR
        }
        // The track reads run on the engine thread, not the poll's.
        if (hasMedia && ++samplesSinceAudioRead >= AUDIO_READ_EVERY) {
            samplesSinceAudioRead = 0
            onEngineThread { readAudio(it) }
        }
    }

    fun close() {
        if (closed) return
        closed = true // first: late engine tasks must bail
        surface.release()
        // The engine close runs on the engine thread, after any queued work.
        val closing = runCatching { engineThread.submit { runCatching { engine?.close() } } }.getOrNull()
        // shutdown still runs the queued tasks, so the close task is not dropped.
        engineThread.shutdown() // after the close task: it drains, then exits
        closing?.let { ExitBarrier.track("the video engine's close", it) }
    }

    companion object {
        const val SLIDER_SCALE = 1000f // the slider's 0..1000 range

        const val POLL_MS = 100L

        const val AUDIO_READ_EVERY = 10 // samples between audio-track reads

        /** The accepted language-code shape for the option string: 2–3 lowercase letters. */
        private val LANGUAGE_CODE = Regex("[a-z]{2,3}")

        /** The stream options mapping a preferred language to libVLC's audio-language option. */
        fun audioLanguageOptions(language: String?) =
            AudioLanguages.iso1(language)?.takeIf(LANGUAGE_CODE::matches)?.let { listOf(":audio-language=$it") }
                ?: emptyList()

        const val ENGINE_ERROR = "the video engine could not play this stream"

        /** The default options with the client's user agent. */
        fun shippedOptions(): VlcOptions = VlcOptions(
            userAgent = "Calrolia/${DevConfig.clientVersion(System.getProperty("jpackage.app-version"))}",
        )

        /**
         * Builds the player from the runtime [report], or a no-runtime state carrying
         * the report as its error when libVLC is unavailable.
         */
        fun create(
            report: VlcRuntime.Report = VlcRuntime.start(),
            base: VlcOptions = shippedOptions(),
        ): VlcPlayerState {
            val library = VlcRuntime.lib
            if (!report.ok || library == null) {
                // The surface still exists here so close can release it uniformly.
                return VlcPlayerState(null, VlcSurfaceState(), "no libVLC runtime: ${report.line()}")
            }
            val engineOptions = VlcOptions.forRuntime(report, base)
            val engine = VlcVideoEngine(library, engineOptions)
            val surface = VlcSurfaceState()
            // Hand each published frame's sequence to the surface.
            engine.onFrame = { surface.onFrame(engine.ring.publishedSequence) }

            val state = VlcPlayerState(engine, surface, null)
            // Registered after the state exists because the callback reaches into it. The Playing
            // branch queues onto the engine thread rather than calling the engine directly.
            engine.onStateChanged = { callbackState ->
                when (callbackState) {
                    VlcPlaybackState.Ended -> state.onPlaybackEnded?.invoke()
                    // Re-apply mute/volume once playback starts.
                    VlcPlaybackState.Playing -> state.applyAudio()
                    else -> Unit
                }
            }
            return state
        }

        /** The engine level for the caller's [requested] volume, with the dev mute applied. */
        fun engineVolumeFor(requested: Float): Int =
            VlcVolume.toEngine(DevMute.effectiveVolume(requested))
    }
}
