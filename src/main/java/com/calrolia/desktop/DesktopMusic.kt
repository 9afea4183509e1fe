package com.calrolia.desktop

import com.calrolia.desktop.audio.GstAudioEngine
import com.calrolia.desktop.audio.GstRuntime
import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.player.AudioEngineItem
import com.calrolia.tv.player.AudioFlow
import com.calrolia.tv.player.AudioPlaybackState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The desktop audio stack: brings up the GStreamer runtime and engine and wraps them in an
 * [AudioFlow]. Construction is the only failure surface: any step that does not come up clean
 * yields `null` and desktop audio stays off. On success [PlayableMedia] is told that audio and
 * audiobooks are supported.
 */
class DesktopMusic private constructor(
    /** The whole audio surface exposed to shared code. */
    val flow: AudioFlow,
    private val engine: GstAudioEngine,
) {
    /**
     * Read through to the engine on every access; this class holds no volume state of its own.
     */
    val volume: MutableStateFlow<Float>
        get() = engine.volume

    fun setVolume(level: Float) = engine.setVolume(level)

    fun shutdown() {
        // Release the flow (and with it the engine) before the runtime is deinitialised.
        runCatching { flow.release() }
        // Runs even when release throws, because that failure is swallowed above.
        GstRuntime.shutdown()
    }

    companion object {
        // Upper bound for the probe's wait on playback to end.
        private const val PROBE_TIMEOUT_MS = 60_000L

        /**
         * Dev-only end-to-end smoke: plays [url] at volume 0 through the real stack (runtime,
         * engine, state machine) and reports one `MUSICPROBE` line to stdout and to a log file.
         * Returns true if playback position advanced (a first audio event was observed); the
         * runtime and engine are released on every path.
         */
        fun probe(url: String, profileDir: File): Boolean {
            // The log path comes from the environment, defaulting to a file under the profile.
            val logFile = File(System.getenv("CALROLIA_DEV_MUSIC_PROBE_OUT").orEmpty()
                .ifBlank { File(profileDir, "music-probe.txt").path })
            // Best effort: if the log file cannot be created or cleared, the probe still runs and
            // reports to stdout.
            runCatching { logFile.parentFile?.mkdirs(); logFile.writeText("") }
            // Flushed right away so each line shows up promptly when stdout is piped. A failed
            // file append is ignored.
            fun say(s: String) { println(s); System.out.flush(); runCatching { logFile.appendText(s + System.lineSeparator()) } }
            val runtime = GstRuntime.start(profileDir)
            say(runtime.line())
            if (!runtime.ok) {
                say("MUSICPROBE|ok=false|url=$url|reason=${runtime.outcome}|detail=${runtime.detail}")
                // This exit also shuts the runtime down, so no path leaves it initialised.
                GstRuntime.shutdown()
                return false
            }
            val engine = GstAudioEngine.create()
            if (engine == null) {
                say("MUSICPROBE|ok=false|url=$url|reason=NO_ENGINE")
                GstRuntime.shutdown()
                return false
            }
            engine.setVolume(0f) // silent: the probe only needs its own assertions
            val start = System.currentTimeMillis()
            // -1 means "not observed" and is printed as is in the result line.
            var firstAudioMs = -1L
            var endedMs = -1L
            var ok = false
            try {
                engine.setQueue(listOf(AudioEngineItem(mediaId = "probe", streamUrl = url, title = "probe")))
                engine.play()
                val deadline = start + PROBE_TIMEOUT_MS
                // Polls every 50 ms until the 60 s deadline, which is about 1200 checks at most.
                while (System.currentTimeMillis() < deadline) {
                    if (firstAudioMs < 0 && engine.positionMs.value > 0) {
                        // "First audio event" = the playback position has started advancing.
                        firstAudioMs = System.currentTimeMillis() - start
                    }
                    // ENDED ends the wait early. A stream that keeps playing holds the probe for
                    // the full timeout.
                    if (engine.playbackState.value == AudioPlaybackState.ENDED) {
                        endedMs = System.currentTimeMillis() - start
                        break
                    }
                    Thread.sleep(50)
                }
                // Success depends only on the position having advanced. Reaching ENDED is not
                // required, so a stream that plays until the timeout still counts as ok.
                ok = firstAudioMs >= 0
                say(
                    "MUSICPROBE|ok=$ok|url=$url|firstAudioMs=$firstAudioMs|endedMs=$endedMs" +
                        "|state=${engine.playbackState.value}|gst=${runtime.gstVersion}" +
                        "|anchors=${runtime.tls?.totalAnchors}|msvcFrom=${runtime.msvcRuntimeFrom}"
                )
                // The finally block still runs after this return, releasing the engine and the
                // runtime.
                return ok
            } finally {
                // Swallowed so the runtime shutdown below always runs.
                runCatching { engine.release() }
                GstRuntime.shutdown()
            }
        }

        /**
         * Null (audio off for the session) on any bring-up failure.
         */
        fun create(
            audio: AudioPlaybackRepository,
            playback: PlaybackRepository,
            scope: CoroutineScope,
            profileDir: File,
        ): DesktopMusic? {
            val runtime = GstRuntime.start(profileDir)
            if (!runtime.ok) {
                // The reason goes to stdout only. Callers just see null.
                println("calrolia music: desktop audio stays OFF (${runtime.outcome}) - ${runtime.detail}")
                return null
            }
            val engine = GstAudioEngine.create() ?: run {
                GstRuntime.shutdown()
                return null
            }
            val flow = AudioFlow(engine, audio, playback, scope)
            // Audio is available on this surface — reflect the capability.
            PlayableMedia.audioSupported = true
            PlayableMedia.audiobooksSupported = true
            println("calrolia music: desktop audio ON - ${runtime.gstVersion}")
            return DesktopMusic(flow, engine)
        }
    }
}
