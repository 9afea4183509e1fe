package com.calrolia.desktop.vlc

import com.sun.jna.Callback
import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns one libVLC instance and one player whose video output is a callback
 * hook: frame buffers are allocated here, libVLC decodes into them, and the
 * finished frames are published through [ring].
 *
 * ### Threading
 *
 * Every callback in the `*Cb` fields below runs on a libVLC-owned thread.
 * Each one is registered with a [CallbackThreadInitializer] when the engine
 * is constructed.
 *
 * [lockCb]/[unlockCb]/[displayCb] run on libVLC's vout thread.
 */
class VlcVideoEngine internal constructor(
    private val lib: LibVlc,
    private val options: VlcOptions = VlcOptions(),
) : AutoCloseable {

    /** The presentation mailbox. Buffers are allocated in [formatCb] on
     *  libVLC's thread and released on [close]. */
    val ring = FrameRing<Memory>()

    /** Posted once per frame from libVLC's vout thread, right after publish. */
    @Volatile var onFrame: (() -> Unit)? = null

    /** Invoked from libVLC's event callback with each mapped player state. */
    @Volatile var onStateChanged: ((VlcPlaybackState) -> Unit)? = null

    /** The size of the surface the frame will be drawn into, passed to
     *  [VlcFrameFormat.negotiate]. `null` until set. */
    @Volatile var visibleSize: VlcFrameFormat.Size? = null

    /** Publish-side state. Written by libVLC callbacks, read by whoever is
     *  driving the screen — the fields are volatile because those are two
     *  different threads. */
    @Volatile var state: VlcPlaybackState = VlcPlaybackState.Idle
        private set

    /** The last state that was not buffering, which a finished buffering returns to. */
    private var settled = VlcPlaybackState.Idle

    /** Latched on the first `Playing`/`Paused`; reset by [close]. */
    @Volatile var everPlayable = false
        private set

    @Volatile var frameFormat: VlcFrameFormat.Negotiated? = null
        private set

    /** Everything the aspect layer needs, in one value: the negotiated
     *  format plus, once known, the engine's display size. */
    @Volatile var frameInfo: VlcFrameInfo? = null
        private set

    /**
     * Atomic because the counts are incremented on libVLC threads and read elsewhere.
     */
    private val formatCallbackCount = AtomicInteger()
    private val displayCount = AtomicLong()

    private var instance: Pointer? = null
    private var player: Pointer? = null
    private var eventManager: Pointer? = null

    // ---- callbacks ------------------------------------------------------
    //
    // JNA callbacks are pinned by reference: a field here keeps the stub
    // alive for the jump it generates from, so these must not become locals.

    private val formatCb = object : VlcFormatCb {
        // width and height are in-out: libVLC's proposed size comes in and the chosen size goes
        // back.
        override fun callback(
            opaque: PointerByReference,
            chroma: Pointer,
            width: IntByReference,
            height: IntByReference,
            pitches: Pointer,
            lines: Pointer,
        ): Int {
            // Returning 0 tells libVLC no format was agreed.
            val negotiated = VlcFrameFormat.negotiate(
                width.value,
                height.value,
                visibleSize,
            ) ?: return 0
            // Exactly CHROMA_BYTES are copied, so the negotiated chroma code must be at least four
            // ASCII characters or this write throws.
            chroma.write(0, negotiated.chroma.toByteArray(Charsets.US_ASCII), 0, CHROMA_BYTES)
            width.value = negotiated.width
            height.value = negotiated.height
            // Only plane 0 is described, so the negotiated format is single-plane.
            pitches.setInt(0, negotiated.pitch)
            lines.setInt(0, negotiated.lines)
            // Before this returns, so `lockCb` can never see an empty ring.
            ring.allocate(
                options.ringCapacity,
                { Memory(negotiated.bufferBytes) },
                { it.close() },
            )
            frameFormat = negotiated
            // Built without a display size; refreshDisplaySize folds one in later.
            frameInfo = VlcFrameInfo.of(negotiated)
            formatCallbackCount.incrementAndGet()
            return 1
        }
    }

    /**
     * No-op; buffers live until the next allocation or [close].
     */
    private val cleanupCb = object : VlcCleanupCb {
        override fun callback(opaque: Pointer?) = Unit
    }

    private val lockCb = object : VlcLockCb {
        override fun callback(opaque: Pointer?, planes: Pointer): Pointer? {
            // A null from beginWrite is handed to libVLC as plane 0 unchanged.
            val free = ring.beginWrite()
            planes.setPointer(0, free?.buffer)
            // Slots 1 to 4 are cleared so libVLC reads no stale pointers; on a 64-bit JVM, slot 3
            // sits at byte offset 24.
            for (plane in 1 until PLANE_SLOTS) {
                planes.setPointer(plane.toLong() * Native.POINTER_SIZE, null)
            }
            return null // no picture identifier; the frame is in plane 0
        }
    }

    private val unlockCb = object : VlcUnlockCb {
        // No-op; the written slot is handed on in displayCb.
        override fun callback(opaque: Pointer?, picture: Pointer?, planes: Pointer?) = Unit
    }

    private val displayCb = object : VlcDisplayCb {
        override fun callback(opaque: Pointer?, picture: Pointer?) {
            // Makes the slot filled in lockCb the newest frame.
            ring.publish()
            displayCount.incrementAndGet()
            onFrame?.invoke()
        }
    }

    private val eventCb = object : VlcEventCb {
        override fun callback(event: Pointer, userData: Pointer?) {
            // The event type is the first field of libvlc_event_t.
            val next = when (event.getInt(0)) {
                258 -> VlcPlaybackState.Opening
                // Its cache percentage follows the type and the sender; at 100 % buffering is over
                // and the state goes back to what it was (a seek while paused sends no new Paused).
                259 -> if (event.getFloat(2L * Native.POINTER_SIZE) < 100f) VlcPlaybackState.Buffering else settled
                260 -> VlcPlaybackState.Playing
                261 -> VlcPlaybackState.Paused
                262 -> VlcPlaybackState.Stopped
                265 -> VlcPlaybackState.Ended
                266 -> VlcPlaybackState.Error
                else -> null
            } ?: return
            // Latched before [state] is written, so a reader that sees Playing or Paused also sees
            // everPlayable set.
            if (next == VlcPlaybackState.Playing || next == VlcPlaybackState.Paused) {
                everPlayable = true
            }
            if (next != VlcPlaybackState.Buffering) settled = next
            state = next
            onStateChanged?.invoke(next)
        }
    }

    init {
        // Daemon threads keep libVLC's callback threads from holding the JVM open. They stay
        // attached between callbacks rather than being detached after each one.
        val initializer = CallbackThreadInitializer(true, false, "calrolia-vlc")
        for (cb in listOf<Callback>(formatCb, cleanupCb, lockCb, unlockCb, displayCb, eventCb)) {
            Native.setCallbackThreadInitializer(cb, initializer)
        }
    }

    /** Number of times libVLC asked for a format. Instrumentation. */
    val formatCallbacks: Int get() = formatCallbackCount.get()

    /** Number of frames published. Instrumentation. */
    val framesDisplayed: Long get() = displayCount.get()

    // ---- lifecycle ------------------------------------------------------

    /**
     * Create the instance and load [mrl]; an MRL that names a local file is
     * opened by path. Playback begins on [play].
     */
    fun open(mrl: String, extraMediaOptions: List<String> = emptyList()) {
        // A non-null result means the MRL names a local file.
        val local = VlcMrl.localPathOf(mrl)
        if (local != null) {
            openPath(local, extraMediaOptions)
        } else {
            openMedia(extraMediaOptions) { lib.libvlc_media_new_location(it, mrl) }
        }
    }

    /**
     * Open a file by path, converting separators to the platform's.
     */
    fun openPath(path: String, extraMediaOptions: List<String> = emptyList()) {
        // libVLC wants native separators here.
        val nativePath =
            if (File.separatorChar == '\\') path.replace('/', '\\') else path
        openMedia(extraMediaOptions) { lib.libvlc_media_new_path(it, nativePath) }
    }

    private fun openMedia(extraMediaOptions: List<String>, newMedia: (Pointer) -> Pointer?) {
        check(instance == null) { "this engine is already open" }

        val argv = options.instanceArgs().toTypedArray()
        val inst = lib.libvlc_new(argv.size, if (argv.isNotEmpty()) argv else null)
            ?: error("libvlc_new failed (is the plugin directory there?): ${lib.libvlc_errmsg()}")
        // Stored before any later step can throw, so close() can still release the instance after
        // a partial open; until then a second open fails the check above.
        instance = inst

        val media = newMedia(inst) ?: error("could not open the media: ${lib.libvlc_errmsg()}")
        // Engine-wide options are added first, then the caller's.
        for (option in options.mediaOptions() + extraMediaOptions) {
            lib.libvlc_media_add_option(media, option)
        }

        val mp = lib.libvlc_media_player_new_from_media(media)
            ?: error("libvlc_media_player_new_from_media failed: ${lib.libvlc_errmsg()}")
        player = mp
        // The player holds its own reference.
        lib.libvlc_media_release(media)

        // Both sets of video callbacks are registered before [play] can start decoding.
        lib.libvlc_video_set_format_callbacks(mp, formatCb, cleanupCb)
        lib.libvlc_video_set_callbacks(mp, lockCb, unlockCb, displayCb, null)

        val em = lib.libvlc_media_player_event_manager(mp)
        eventManager = em
        for (number in VlcEvent.ATTACHED) {
            lib.libvlc_event_attach(em, number, eventCb, null)
        }
    }

    override fun close() {
        // Events are detached first, so the Stopped event raised by stop below never reaches
        // onStateChanged; state is reset to Idle at the end instead.
        eventManager?.let { em ->
            for (number in VlcEvent.ATTACHED) lib.libvlc_event_detach(em, number, eventCb, null)
        }
        // The player is stopped and released before the ring is freed below, so no lock or display
        // callback can still be writing into a buffer when it is closed.
        player?.let {
            lib.libvlc_media_player_stop(it)
            lib.libvlc_media_player_release(it)
        }
        // The instance goes last because the player was created from it.
        instance?.let { lib.libvlc_release(it) }
        eventManager = null
        player = null
        instance = null

        // Buffers are freed only after every libVLC handle is gone.
        ring.release { it.close() }
        frameInfo = null
        frameFormat = null
        everPlayable = false
        state = VlcPlaybackState.Idle
    }

    /**
     * Follows the player, not the instance, so a partial open that failed after libvlc_new reports
     * false.
     */
    val isOpen: Boolean get() = player != null

    // ---- transport ------------------------------------------------------

    /** Returns `false` when nothing is open or libVLC will not start. */
    fun play(): Boolean = player?.let { lib.libvlc_media_player_play(it) == 0 } ?: false

    fun pause() {
        // 1 pauses; resume sends 0. Does nothing when nothing is open.
        player?.let { lib.libvlc_media_player_set_pause(it, 1) }
    }

    fun resume() {
        player?.let { lib.libvlc_media_player_set_pause(it, 0) }
    }

    val isPlaying: Boolean
        get() = player?.let { lib.libvlc_media_player_is_playing(it) == 1 } ?: false

    /** `-1` when nothing is open. */
    fun timeMs(): Long = player?.let { lib.libvlc_media_player_get_time(it) } ?: -1L

    fun seekToMs(ms: Long) {
        player?.let { lib.libvlc_media_player_set_time(it, ms) }
    }

    /** `-1` when nothing is open. */
    fun lengthMs(): Long = player?.let { lib.libvlc_media_player_get_length(it) } ?: -1L

    fun positionFraction(): Float = player?.let { lib.libvlc_media_player_get_position(it) } ?: 0f

    fun setPositionFraction(fraction: Float) {
        // Clamped first, so 1.3 is sent as 1.0 and -0.2 as 0.0.
        player?.let { lib.libvlc_media_player_set_position(it, fraction.coerceIn(0f, 1f)) }
    }

    /**
     * true only when libVLC returns 0.
     */
    fun setRate(rate: Float): Boolean = player?.let { lib.libvlc_media_player_set_rate(it, rate) == 0 } ?: false
    fun rate(): Float = player?.let { lib.libvlc_media_player_get_rate(it) } ?: 1f

    /** Raw engine state; prefer the [state] the event hook maintains. */
    fun rawState(): Int = player?.let { lib.libvlc_media_player_get_state(it) } ?: 0

    /** `null` when nothing is open or libVLC has no statistics to report. */
    fun stats(): VlcMediaStats? {
        val mp = player ?: return null
        // get_media hands back a retained reference, released in the finally block on every path.
        val media = lib.libvlc_media_player_get_media(mp) ?: return null
        return try {
            val out = VlcMediaStats()
            if (lib.libvlc_media_get_stats(media, out) == 0) {
                // The core wrote nothing.
                return null
            }
            // Copies what libVLC wrote into the structure's fields; they are not filled before
            // this.
            out.read()
            out
        } finally {
            lib.libvlc_media_release(media)
        }
    }

    /** What the engine reports as the video size, if it reports a positive one. */
    fun displaySize(): VlcFrameFormat.Size? {
        val mp = player ?: return null
        val w = IntByReference()
        val h = IntByReference()
        // Track 0 is the first video track; a nonzero return means no size is known.
        if (lib.libvlc_video_get_size(mp, 0, w, h) != 0) return null
        if (w.value <= 0 || h.value <= 0) return null
        return VlcFrameFormat.Size(w.value, h.value)
    }

    /**
     * Fold a freshly-observed display size into [frameInfo].
     *
     * A zero is never treated as a size, so it cannot overwrite a good one.
     */
    fun refreshDisplaySize() {
        // No-op until a format has been negotiated.
        val current = frameInfo ?: return
        val negotiated = frameFormat ?: return
        val display = displaySize() ?: return
        // An unchanged size leaves the existing frameInfo in place instead of publishing an equal
        // copy.
        if (display.width == current.displayWidth && display.height == current.displayHeight) return
        frameInfo = VlcFrameInfo.of(negotiated, display)
    }

    // ---- audio ----------------------------------------------------------

    /** 0..1, converted with [VlcVolume.toEngine]. */
    fun setVolume(fraction: Float): Boolean =
        player?.let { lib.libvlc_audio_set_volume(it, VlcVolume.toEngine(fraction)) == 0 } ?: false

    /**
     * -1 when nothing is open.
     */
    fun engineVolume(): Int = player?.let { lib.libvlc_audio_get_volume(it) } ?: -1

    fun setMuted(muted: Boolean) {
        player?.let { lib.libvlc_audio_set_mute(it, if (muted) 1 else 0) }
    }

    fun isMuted(): Boolean = player?.let { lib.libvlc_audio_get_mute(it) == 1 } ?: false

    // ---- tracks ---------------------------------------------------------

    fun audioTracks(): List<VlcTrack> = player?.let { readTrackList(lib.libvlc_audio_get_track_description(it)) }
        ?: emptyList()

    fun selectedAudioTrack(): Int = player?.let { lib.libvlc_audio_get_track(it) } ?: -1
    fun selectAudioTrack(id: Int): Boolean =
        player?.let { lib.libvlc_audio_set_track(it, id) == 0 } ?: false

    fun subtitleTracks(): List<VlcTrack> = player?.let { readTrackList(lib.libvlc_video_get_spu_description(it)) }
        ?: emptyList()

    fun selectedSubtitleTrack(): Int = player?.let { lib.libvlc_video_get_spu(it) } ?: -1
    fun selectSubtitleTrack(id: Int): Boolean =
        player?.let { lib.libvlc_video_set_spu(it, id) == 0 } ?: false

    /**
     * Attach an external track — a separate audio file or subtitle file.
     * A `true` here means libVLC accepted the request.
     */
    fun addSlave(type: Int, uri: String, select: Boolean): Boolean =
        player?.let {
            lib.libvlc_media_player_add_slave(it, type, uri, if (select) 1 else 0) == 0
        } ?: false

    private fun readTrackList(head: Pointer?): List<VlcTrack> {
        if (head == null) return emptyList()
        val out = ArrayList<VlcTrack>()
        try {
            var guard = 0
            var node: Pointer? = head
            // A list longer than MAX_TRACKS is cut off at 512 entries.
            while (node != null && guard++ < MAX_TRACKS) {
                val entry = VlcTrackDescription(node)
                // A null name becomes an empty string.
                out += VlcTrack(entry.i_id, entry.psz_name?.getString(0, "UTF-8").orEmpty())
                node = entry.p_next
            }
        } finally {
            // The list is freed even if reading throws. The names were already copied into Kotlin
            // strings by getString.
            lib.libvlc_track_description_list_release(head)
        }
        return out
    }

    private companion object {
        /** Bytes of the chroma code written back to libVLC. */
        const val CHROMA_BYTES = 4

        /** Number of plane pointers the lock callback fills. */
        const val PLANE_SLOTS = 5

        /** Stops a cyclic or corrupted track list from running away. */
        const val MAX_TRACKS = 512
    }
}
