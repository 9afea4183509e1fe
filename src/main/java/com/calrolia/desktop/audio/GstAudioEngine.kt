package com.calrolia.desktop.audio

import com.calrolia.desktop.DevMute
import com.calrolia.tv.data.originOf
import com.calrolia.tv.data.redactedOrEmpty
import com.calrolia.tv.player.AudioEngine
import com.calrolia.tv.player.AudioEngineItem
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.RepeatMode
import com.calrolia.tv.player.VolumeNormalization
import java.net.URI
import java.util.EnumSet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.freedesktop.gstreamer.Bus
import org.freedesktop.gstreamer.Element
import org.freedesktop.gstreamer.ElementFactory
import org.freedesktop.gstreamer.Format
import org.freedesktop.gstreamer.Gst
import org.freedesktop.gstreamer.State
import org.freedesktop.gstreamer.elements.PlayBin
import org.freedesktop.gstreamer.event.SeekFlags

/**
 * GStreamer implementation of the desktop [AudioEngine], built on one `playbin`.
 *
 * ## State model
 *
 * [playbackState] follows IDLE->BUFFERING->PLAYING/PAUSED->ENDED from the bus:
 * * `EOS` advances to the next item or ends the queue;
 * * `BUFFERING` messages move the state to BUFFERING until buffering completes;
 * * `ERROR` is logged (redacted) -- plus, on an `https://` source, a
 *   [GstTlsTrust.diagnose] verdict -- and advances.
 *
 * [positionMs] is polled from a scheduled executor every [TICK_MS] while
 * playing; otherwise it holds the last seen value. [endOfQueue] fires when
 * playback runs out with repeat off.
 *
 * Threading: bus callbacks arrive on GStreamer's threads. Queue state is
 * guarded by one lock and [released] is checked first; the advance itself is
 * scheduled on the ticker thread.
 */
class GstAudioEngine private constructor(
    private val playbin: PlayBin,
) : AudioEngine {

    override val positionMs = MutableStateFlow(0L)
    override val playbackState = MutableStateFlow(AudioPlaybackState.IDLE)
    override val currentIndex = MutableStateFlow(-1)

    /**
     * With replay 0 and one extra slot, tryEmit never suspends the ticker thread. One undelivered
     * event is kept for a slow collector, and with no collector the event is lost.
     */
    private val _endOfQueue = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val endOfQueue: SharedFlow<Unit> = _endOfQueue.asSharedFlow()

    /** Requested linear playback volume, 0.0-1.0. */
    val volume = MutableStateFlow(1f)

    // -- state, all guarded by [lock] ----------------------------------------
    private val lock = Any()
    private var items: List<AudioEngineItem> = emptyList()
    private var repeat = RepeatMode.OFF
    private var released = false

    private val ticker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "calrolia-gst-position").apply { isDaemon = true } }
    private var tick: ScheduledFuture<*>? = null

    /** System-clock moment [positionMs] last *moved*. Only read while PLAYING, so
     *  buffering/pause gaps never register as stalls. */
    @Volatile private var lastMovementAt = 0L
    @Volatile private var lastPosition = -1L

    /** Bumped on every [load]. A pending "advance" carries the generation that
     *  scheduled it and is dropped if it no longer matches -- an ERROR and a
     *  later EOS posted from the same track would otherwise both advance the
     *  queue. */
    @Volatile private var generation = 0L

    // -- volume normalization -------------------------------------------------
    @Volatile private var normalizationEnabled: Boolean = false

    /**
     * The `volume` element set as `audio-filter` while normalization is on,
     * or null. Present only for a track with a non-unity gain; turning the
     * toggle off or a unity-gain track removes and drops it. Guarded by [lock]
     * like the rest of the engine state.
     */
    private var gainElement: Element? = null

    /**
     * The current item's origin and request headers, armed in [load] and read
     * by [playbin]'s `source-setup` callback, which attaches the headers only
     * to a source at that origin.
     */
    @Volatile private var pendingAuth: Pair<String, Map<String, String>>? = null

    /**
     * The headers attached to the latest source element by
     * [GstHttpHeaders.applyTo] -- diagnostic only. Empty for an
     * unauthenticated source or a source at another origin.
     */
    @Volatile internal var lastSourceHeaders: Map<String, String> = emptyMap()
        private set

    /** A seek to issue once the freshly loaded pipeline is seekable (resume
     *  position). Applied from the state-changed handler. */
    @Volatile private var pendingSeekMs: Long? = null

    /** True while an advance is scheduled but not yet running, so an ERROR and
     *  an EOS from the same dying pipeline collapse into one advance. */
    private var advancePending = false

    /** An `https://` failure gets one [GstTlsTrust.diagnose] per engine. */
    @Volatile private var diagnosed = false

    @Volatile private var pipelineState = State.NULL
    @Volatile private var buffering = false

    init {
        // Attach the armed auth headers to each new source element.
        playbin.connect(PlayBin.SOURCE_SETUP { _, source ->
            val auth = pendingAuth
            if (auth == null) {
                lastSourceHeaders = emptyMap()
                return@SOURCE_SETUP
            }
            val (origin, headers) = auth
            // A missing or non-string location reads as null, and such a source still gets the
            // headers.
            val location = runCatching { source.get("location") as? String }.getOrNull()
            // Headers go only to a source at the armed origin (or one without a known location).
            lastSourceHeaders = if (location == null || originOf(location) == origin) {
                // Records the headers only when applyTo reports success.
                if (GstHttpHeaders.applyTo(source, headers)) headers else emptyMap()
            } else emptyMap()
        })
        playbin.bus.connect(Bus.EOS { _ -> postAdvance(generation) })
        playbin.bus.connect(Bus.ERROR { _, code, message -> onError(code, message) })
        playbin.bus.connect(Bus.BUFFERING { _, percent -> onBuffering(percent) })
        playbin.bus.connect(
            Bus.STATE_CHANGED { source, _, current, _ ->
                // Only the pipeline's own transitions drive the observed state.
                if (source === playbin || source.name == playbin.name) onStateChanged(current)
            },
        )
    }

    /**
     * The `volume` multiplier currently set as `audio-filter`, or null when
     * no gain element is active. Diagnostic only.
     */
    internal fun normalizationGainApplied(): Double? = synchronized(lock) {
        gainElement?.let { runCatching { (it.get("volume") as? Number)?.toDouble() }.getOrNull() }
    }

    /**
     * The GStreamer factory names (or element names) of every element in the
     * live pipeline, walked through nested bins. The whole walk is guarded
     * because a dying pipeline can throw mid-iteration. Diagnostic only, like
     * [lastSourceHeaders] / [normalizationGainApplied].
     */
    internal fun pipelineElementNames(): List<String> = synchronized(lock) {
        // A released engine returns an empty list without touching the disposed playbin.
        if (released) return@synchronized emptyList()
        runCatching {
            playbin.elementsRecursive.mapNotNull { element ->
                runCatching { element.factory?.name }.getOrNull()
                    ?: runCatching { element.name }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * playbin's own linear volume. Diagnostic only. Returns -1.0 on a released
     * engine or when the volume cannot be read; under [DevMute] this is the
     * muted level -- the requested level is in [volume].
     */
    internal fun pipelineVolume(): Double = synchronized(lock) {
        if (released) return@synchronized -1.0
        runCatching { playbin.volume }.getOrDefault(-1.0)
    }

    /** Set the requested volume, clamped to [0,1].
     *
     *  [volume] is always the REQUESTED level; only the value handed to
     *  playbin goes through [DevMute]. */
    fun setVolume(level: Float) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        val requested = level.coerceIn(0f, 1f)
        volume.value = requested
        applyVolume()
    }

    override fun setQueue(items: List<AudioEngineItem>, startIndex: Int, startPositionMs: Long) {
        synchronized(lock) {
            if (released) return
            this.items = items
            if (items.isEmpty()) {
                stopPipeline()
                currentIndex.value = -1
                positionMs.value = 0L
                playbackState.value = AudioPlaybackState.IDLE
                return
            }
            // Clamped, so startIndex 7 on a 3-item queue loads index 2 and a negative start
            // position loads from 0. The track is loaded paused.
            load(startIndex.coerceIn(0, items.lastIndex), startPositionMs.coerceAtLeast(0L), autoPlay = false)
        }
    }

    override fun play() {
        synchronized(lock) {
            if (released || items.isEmpty()) return
            playbin.play()
        }
        startTicking()
    }

    override fun pause() {
        synchronized(lock) {
            if (released) return
            playbin.pause()
            // Freeze the position at the pause point rather than waiting on the
            // next poll.
            readPosition()?.let { positionMs.value = it }
        }
        stopTicking()
        publishState()
    }

    override fun seekTo(positionMs: Long) {
        synchronized(lock) {
            if (released || items.isEmpty()) return
            val seekMs = positionMs.coerceAtLeast(0L)
            playbin.seekSimple(
                Format.TIME,
                EnumSet.of(SeekFlags.FLUSH, SeekFlags.ACCURATE),
                seekMs * NS_PER_MS,
            )
            this.positionMs.value = seekMs
            // The seek target counts as movement and restarts the stall window, so a seek is never
            // mistaken for a frozen stream.
            lastPosition = seekMs
            lastMovementAt = System.currentTimeMillis()
        }
    }

    override fun next() {
        synchronized(lock) {
            val index = currentIndex.value
            // A negative index means nothing is loaded, for example after an empty queue or after
            // release.
            if (released || items.isEmpty() || index < 0) return
            if (index < items.lastIndex) load(index + 1, 0L, autoPlay = true)
            else load(0, 0L, autoPlay = true) // explicit next wraps
        }
    }

    override fun previous() {
        synchronized(lock) {
            val index = currentIndex.value
            if (released || items.isEmpty() || index < 0) return
            if (index > 0) load(index - 1, 0L, autoPlay = true) else load(items.lastIndex, 0L, autoPlay = true)
        }
    }

    override fun skipTo(index: Int) {
        synchronized(lock) {
            if (released || index !in items.indices) return
            load(index, 0L, autoPlay = true)
        }
    }

    override fun setRepeatMode(mode: RepeatMode) = synchronized(lock) {
        // This takes effect at the next automatic advance; the current track is not reloaded.
        repeat = mode
    }

    override fun release() {
        synchronized(lock) {
            if (released) return
            // Set first, so late bus callbacks and polls that check the flag return before
            // touching the disposed playbin.
            released = true
            stopPipeline()
            runCatching { playbin.dispose() }
            playbackState.value = AudioPlaybackState.IDLE
            currentIndex.value = -1
            items = emptyList()
        }
        stopTicking()
        // Done outside the lock. It also interrupts a poll that is in progress.
        ticker.shutdownNow()
    }

    override fun setVolumeNormalization(enabled: Boolean) {
        synchronized(lock) {
            if (released) return
            if (normalizationEnabled == enabled) return
            normalizationEnabled = enabled
            // Toggled OFF: remove the filter at once, so the track reverts to
            // source level.
            if (!enabled) {
                runCatching { playbin.set("audio-filter", null) }
                gainElement = null
            }
            // Toggled ON: nothing here -- the per-track gain is applied on the
            // next load via applyNormalization().
        }
    }

    // -- internals -------------------------------------------------------------

    /**
     * [volume] passed through [DevMute] -- the only value that reaches
     * playbin. Takes [lock] and skips a released engine.
     */
    private fun applyVolume() {
        // DevMute is applied before the lock is taken. Only playbin sees the muted level.
        val level = DevMute.effectiveVolume(volume.value)
        synchronized(lock) {
            if (released) return
            runCatching { playbin.setVolume(level.toDouble()) }
        }
    }

    /** Load [index] and (optionally) start it. Caller holds [lock]. */
    private fun load(index: Int, startPositionMs: Long, autoPlay: Boolean) {
        val item = items.getOrNull(index) ?: return
        generation += 1
        // A still-queued advance now carries a stale generation and will be dropped, so the gate
        // can reopen for this track.
        advancePending = false
        // Drop the old chain to NULL first, waiting up to 2s for it to settle.
        runCatching {
            // Each load drops the previous chain to NULL first, waiting up to 2s for it to settle;
            // a timeout or throw is swallowed and the load goes on.
            playbin.setState(State.NULL)
            playbin.getState(2_000, TimeUnit.MILLISECONDS)
        }
        // Arm THIS track's auth for the source-setup callback.
        val origin = originOf(item.url)
        // Reset on every load, so one track's headers never reach the next track's source. A URL
        // with no parseable origin, or an item without headers, arms nothing.
        pendingAuth = if (origin != null && item.headers.isNotEmpty()) origin to item.headers else null
        // A URL that does not parse skips the track instead of throwing out of
        // the lock holder.
        runCatching { playbin.setURI(URI(item.url)) }.onFailure { e ->
            // The title and the error text may carry secrets; the whole line is redacted.
            println(redactedOrEmpty("calrolia music: unplayable url for \"${item.title}\": $e"))
            // The track is left selected but unplayed: the pipeline stays in NULL and an advance
            // past it is scheduled as a failure.
            currentIndex.value = index
            positionMs.value = 0L
            postAdvance(generation, settleMs = 250L, fromFailure = true)
            return
        }
        applyVolume()
        applyNormalization(item)
        currentIndex.value = index
        positionMs.value = startPositionMs
        // -1 is never a real position, because readPosition drops negatives, so the first poll
        // counts as movement and the stall window starts at this load.
        lastPosition = -1L
        lastMovementAt = System.currentTimeMillis()
        // A non-zero resume position is applied by onStateChanged once the pipeline reaches PAUSED
        // or PLAYING; a start of 0 needs no seek.
        pendingSeekMs = startPositionMs.takeIf { it > 0L }
        if (autoPlay) {
            playbin.play()
            // Both branches report BUFFERING until the pipeline's own PAUSED or PLAYING arrives
            // through onStateChanged.
            playbackState.value = AudioPlaybackState.BUFFERING // until PLAYING lands on the bus
        } else {
            playbin.pause()
            playbackState.value = AudioPlaybackState.BUFFERING
        }
        if (autoPlay) startTicking()
    }

    /**
     * Set (or remove) the post-decode `volume` gain for incoming [item].
     * Gain 1.0 -> remove and drop the element. Otherwise: reuse the cached
     * element, set its `volume` property to the linear gain, and set it as
     * `audio-filter`. Caller holds [lock]. Any throw removes the filter and
     * falls back to source level -- it never fails the load.
     */
    private fun applyNormalization(item: AudioEngineItem) {
        // With the toggle off, the filter was already removed by setVolumeNormalization.
        if (!normalizationEnabled) return
        val gain = VolumeNormalization.linearGainForItem(
            true,
            item.normalizationGainDb,
            item.albumNormalizationGainDb,
        )
        runCatching {
            // This is an exact comparison: only a gain of exactly 1.0 removes the filter.
            if (gain == 1.0f) {
                // No change -> clean pipeline: remove and release the element.
                if (gainElement != null) {
                    playbin.set("audio-filter", null)
                    gainElement = null
                }
            } else {
                // One element is reused across tracks, and only its volume property changes. For
                // example, a gain of 0.5 halves the amplitude.
                val element = gainElement ?: ElementFactory.make(
                    "volume",
                    "calrolia-normalization",
                ).also { gainElement = it }
                element.set("volume", gain.toDouble())
                playbin.set("audio-filter", element)
            }
        }.onFailure { e ->
            // Log the failure and play at source level rather than failing the track.
            println("calrolia music: could not apply volume normalization ($e) - playing at source level")
            // Dropped, so the next load builds a fresh element instead of reusing one that failed.
            gainElement = null
            runCatching { playbin.set("audio-filter", null) }
        }
    }

    private fun stopPipeline() {
        runCatching { playbin.setState(State.NULL) }
    }

    /** Advance to a successor unless this event is stale or a duplicate. */
    private fun postAdvance(forGeneration: Long, settleMs: Long = 0L, fromFailure: Boolean = false) {
        synchronized(lock) {
            // Only one advance may be queued at a time. The flag is cleared when the advance runs
            // and by every load, so the new track's own events can schedule again.
            if (released || advancePending) return
            advancePending = true
        }
        // After release the ticker is shut down, and the rejected schedule is swallowed here.
        runCatching {
            ticker.schedule({ advance(forGeneration, fromFailure) }, settleMs, TimeUnit.MILLISECONDS)
        }
    }

    private fun advance(forGeneration: Long, fromFailure: Boolean = false) {
        val ended = synchronized(lock) {
            advancePending = false
            if (released || items.isEmpty()) return
            // An advance scheduled before a later load carries an older generation and is dropped
            // here, so a dying track's ERROR or stall cannot skip the track that replaced it.
            if (forGeneration != generation) return // a newer load already happened
            val index = currentIndex.value
            when {
                // ONE repeats on EOS but skips past a track that *errored* --
                // re-trying a dead URL every iteration would loop forever.
                repeat == RepeatMode.ONE && !fromFailure -> {
                    // The coercion keeps a -1 index from reaching load.
                    load(index.coerceAtLeast(0), 0L, autoPlay = true)
                    false
                }
                index < items.lastIndex -> {
                    load(index + 1, 0L, autoPlay = true)
                    false
                }
                repeat == RepeatMode.ALL -> {
                    load(0, 0L, autoPlay = true)
                    false
                }
                else -> true
            }
        }
        if (ended) {
            // Out of queue: surface end-of-queue.
            stopTicking()
            playbackState.value = AudioPlaybackState.ENDED
            // Emitted outside the lock, after ENDED is published.
            _endOfQueue.tryEmit(Unit)
        }
    }

    private fun onError(code: Int, message: String) {
        // Captured before logging, so the advance is tied to the track that was current when this
        // error was delivered.
        val failedGeneration = generation
        val current = synchronized(lock) { items.getOrNull(currentIndex.value) }
        // The title and the GStreamer message may carry secrets; the whole
        // line is redacted before it reaches stdout.
        println(
            redactedOrEmpty(
                "calrolia music: playback error $code on \"${current?.title ?: "(nothing loaded)"}\": $message",
            ),
        )
        // An https:// failure gets a trust verdict, computed on the ticker
        // thread, once per engine.
        val url = current?.url.orEmpty()
        if (url.startsWith("https://", ignoreCase = true) && diagnosed.not()) {
            // Set before the check runs, so later failures on any track skip the diagnosis.
            diagnosed = true
            runCatching {
                // A URL that does not parse only skips the diagnosis; the advance below still
                // happens.
                val endpoint = URI(url)
                // Runs on the ticker thread so the bus thread is not held up by the check.
                ticker.execute {
                    val target = endpoint.host to if (endpoint.port > 0) endpoint.port else 443
                    println(GstTlsTrust.diagnose(target.first, target.second).line())
                }
            }
        }
        // A dead source skips forward. The generation check and the
        // `advancePending` gate make the queue advance only once per failed track.
        postAdvance(failedGeneration, settleMs = 250L, fromFailure = true)
    }

    private fun onBuffering(percent: Int) {
        if (released) return
        // Any percent below 100 reports BUFFERING; 100 restores the state from the pipeline.
        buffering = percent < 100
        if (buffering) playbackState.value = AudioPlaybackState.BUFFERING else publishState()
    }

    private fun onStateChanged(current: State) {
        if (released) return
        pipelineState = current
        // A resume seek becomes legal once the pipeline pauses (or plays).
        if (current == State.PAUSED || current == State.PLAYING) {
            pendingSeekMs?.let { seek ->
                pendingSeekMs = null
                seekTo(seek)
            }
        }
        publishState()
    }

    private fun publishState() {
        if (released) return
        // Buffering is ignored once the pipeline is in NULL, so a stopped pipeline never reports
        // BUFFERING.
        if (buffering && pipelineState != State.NULL) {
            playbackState.value = AudioPlaybackState.BUFFERING
            return
        }
        playbackState.value = when (pipelineState) {
            State.PLAYING -> AudioPlaybackState.PLAYING
            State.PAUSED -> AudioPlaybackState.PAUSED
            // Other pipeline states keep the current state unless the queue is empty.
            else -> if (items.isEmpty()) AudioPlaybackState.IDLE else playbackState.value
        }
    }

    /**
     * A failed or negative query yields null, so callers keep the last published position.
     */
    private fun readPosition(): Long? =
        runCatching { playbin.queryPosition(TimeUnit.MILLISECONDS) }.getOrNull()?.takeIf { it >= 0L }

    private fun startTicking() {
        synchronized(lock) {
            // A second play() while ticking schedules no duplicate poll.
            if (released || tick != null) return
            tick = ticker.scheduleAtFixedRate(
                { pollOnce() },
                TICK_MS,
                TICK_MS,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    private fun stopTicking() {
        synchronized(lock) {
            // cancel(false) lets a poll that is already running finish.
            tick?.cancel(false)
            tick = null
        }
    }

    private fun pollOnce() {
        if (released) return
        val position = readPosition() ?: return
        positionMs.value = position
        val now = System.currentTimeMillis()
        if (position != lastPosition) {
            lastPosition = position
            lastMovementAt = now
            return
        }
        // Position frozen while PLAYING: after STALL_MS, give up on this track
        // and advance.
        if (playbackState.value == AudioPlaybackState.PLAYING && now - lastMovementAt > STALL_MS) {
            println("calrolia music: stream stalled for ${STALL_MS / 1000}s at ${position}ms - giving up on this track")
            // Without this reset every later poll past the window would try to post another
            // advance.
            lastMovementAt = now // arm the next window before advancing
            // Marked as a failure, so repeat ONE moves past a stalled track instead of reloading
            // it.
            postAdvance(generation, fromFailure = true)
        }
    }

    companion object {
        /** Position-poll and stall-poll cadence. */
        private const val TICK_MS = 500L

        /** Frozen-position interval that counts as a dead stream. */
        private const val STALL_MS = 30_000L

        private const val NS_PER_MS = 1_000_000L

        /**
         * Build the engine, or null when GStreamer did not initialize (see
         * [GstRuntime]) or the playbin could not be built. Never throws: the
         * caller treats null as "playback unavailable".
         *
         * ## `-Dnavarre.gst.audiosink=<pipeline fragment>`
         *
         * Overrides the audio sink with a bin parsed by
         * `Gst.parseBinFromDescription(desc, true)`. The value is trimmed and a
         * blank value is ignored. A fragment that does not parse falls back to
         * the default sink.
         */
        fun create(): GstAudioEngine? {
            // A failed or missing GStreamer init report yields null before any playbin is built.
            if (GstRuntime.report()?.ok != true) return null
            return runCatching {
                GstAudioEngine(
                    PlayBin("calrolia-music").also { factory ->
                        System.getProperty("calrolia.gst.audiosink")?.trim()?.takeIf { it.isNotEmpty() }?.let { desc ->
                            runCatching { Gst.parseBinFromDescription(desc, true) }
                                .onFailure { println("calrolia music: calrolia.gst.audiosink='$desc' would not parse ($it) - leaving the default sink") }
                                .getOrNull()
                                ?.let { sink ->
                                    factory.setAudioSink(sink)
                                    println("calrolia music: audio sink overridden to '$desc' by calrolia.gst.audiosink")
                                }
                        }
                    },
                )
            }
                .onFailure { println("calrolia music: playbin could not be built: $it") }
                .getOrNull()
        }
    }
}
