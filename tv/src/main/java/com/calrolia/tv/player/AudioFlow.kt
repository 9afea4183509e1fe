package com.calrolia.tv.player

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.redactedOrEmpty
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The shared audio state machine over an [AudioEngine]: resolves tracks to streams through [audio], follows
 * the engine into [state], tells the server what starts, how far it got and where it stopped (the stop goes
 * through [playback], like the video player's), and applies the volume-normalization setting.
 */
class AudioFlow(
    private val engine: AudioEngine,
    private val audio: AudioPlaybackRepository,
    private val playback: PlaybackRepository,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AudioPlayerState())
    val state: StateFlow<AudioPlayerState> = _state.asStateFlow()

    /** Starts tracks, folders and audiobooks. */
    val controller = Controller()

    /** The queue as handed to the engine; swapped together with the engine's queue under [swap]. */
    private val queue = MutableStateFlow(AudioPlayerState())
    private val swap = Mutex()

    /** The track the server was told is playing, until its stop is reported. */
    private val open = AtomicReference<AudioTrack?>(null)

    /** Server reports, sent one after another off the state path; a failed report is dropped. */
    private val reports = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    private val jobs: List<Job> = listOf(
        scope.launch { for (report in reports) runCatching { report() } },
        scope.launch {
            combine(queue, engine.currentIndex, engine.playbackState, engine.positionMs) { _, _, _, _ -> }.collect {
                val next = swap.withLock { snapshot() }
                val previous = _state.value
                _state.value = next
                follow(previous, next)
            }
        },
        scope.launch { engine.endOfQueue.collect { close(_state.value.positionMs) } },
        scope.launch {
            while (true) {
                delay(PROGRESS_MS)
                val track = open.get()
                val now = _state.value
                if (track != null && now.playback == AudioPlaybackState.PLAYING) {
                    report { audio.reportProgress(track, now.positionMs, isPaused = false) }
                }
            }
        },
        scope.launch {
            audio.volumeNormalization
                .catch { println("calrolia music: volume normalization setting unreadable ($it)") }
                .collect { engine.setVolumeNormalization(it) }
        },
    )

    /** Space on the music player: pause what plays, play what is paused, and start the queue over once it ended. */
    fun togglePlayPause() {
        val now = snapshot()
        when (now.playback) {
            AudioPlaybackState.PLAYING, AudioPlaybackState.BUFFERING -> engine.pause()
            AudioPlaybackState.PAUSED -> engine.play()
            AudioPlaybackState.ENDED -> engine.skipTo(0)
            AudioPlaybackState.IDLE -> if (now.current != null) engine.play()
        }
    }

    /** Stops following the engine, reports where the current track stopped and releases the engine. */
    fun release() {
        jobs.forEach { it.cancel() }
        val track = open.getAndSet(null)
        val positionMs = _state.value.positionMs
        _state.value = AudioPlayerState()
        if (track != null) scope.launch { runCatching { playback.reportStopped(track.id, positionMs) } }
        engine.release()
    }

    inner class Controller {
        /** Plays [tracks] from [startAt]; [PlayAction.SHUFFLE] plays them in a random order instead. */
        suspend fun play(tracks: List<AudioTrack>, startAt: Int = 0, action: PlayAction = PlayAction.PLAY) {
            start(ordered(tracks, action), if (action == PlayAction.SHUFFLE) 0 else startAt, 0L, audiobook = false, folderId = null)
        }

        /** Plays what [reader] finds in folder [folderId], from its first track. */
        suspend fun playFolder(reader: AudioFolderReader, folderId: String, action: PlayAction) {
            val tracks = attempt { reader.tracks() } ?: return
            start(ordered(tracks, action), 0, 0L, audiobook = false, folderId = folderId)
        }

        /** Plays an audiobook from [startPositionMs], where it was left. */
        suspend fun playAudiobook(queue: List<AudioTrack>, startPositionMs: Long) {
            start(queue, 0, startPositionMs, audiobook = true, folderId = null)
        }
    }

    private fun ordered(tracks: List<AudioTrack>, action: PlayAction): List<AudioTrack> =
        if (action == PlayAction.SHUFFLE) tracks.shuffled() else tracks

    /** Resolves [tracks] and hands them to the engine; a queue that cannot start leaves what plays alone. */
    private suspend fun start(tracks: List<AudioTrack>, startIndex: Int, startPositionMs: Long, audiobook: Boolean, folderId: String?) {
        if (tracks.isEmpty()) {
            queue.value = queue.value.copy(error = "There is nothing to play here.")
            return
        }
        val items = attempt { audio.streams(tracks) } ?: return
        swap.withLock {
            engine.setQueue(items, startIndex.coerceIn(0, items.lastIndex), startPositionMs)
            queue.value = AudioPlayerState(
                queue = tracks,
                audiobook = audiobook,
                folderId = folderId,
                generation = queue.value.generation + 1,
            )
        }
        engine.play()
    }

    /** Runs [block]; a failure is logged and kept in [state] as the reason nothing started. */
    private suspend fun <T> attempt(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        println(redactedOrEmpty("calrolia music: could not start playback: $e"))
        queue.value = queue.value.copy(error = "Couldn't start playback: ${e.message ?: "the server did not answer"}")
        null
    }

    private fun snapshot(): AudioPlayerState = queue.value.copy(
        index = engine.currentIndex.value,
        playback = engine.playbackState.value,
        positionMs = engine.positionMs.value,
    )

    /** Turns one state step into server reports: stop on leaving a track, start once one plays, pause and resume. */
    private fun follow(previous: AudioPlayerState, next: AudioPlayerState) {
        if (previous.generation != next.generation || previous.index != next.index) close(previous.positionMs)
        val track = next.current
        if (open.get() == null) {
            if (track != null && next.playback == AudioPlaybackState.PLAYING && open.compareAndSet(null, track)) {
                report { audio.reportStart(track, next.positionMs) }
            }
        } else if (previous.playback != next.playback && track != null &&
            (next.playback == AudioPlaybackState.PLAYING || next.playback == AudioPlaybackState.PAUSED)
        ) {
            report { audio.reportProgress(track, next.positionMs, isPaused = next.playback == AudioPlaybackState.PAUSED) }
        }
    }

    /** Reports where the open track stopped, once. */
    private fun close(positionMs: Long) {
        open.getAndSet(null)?.let { track -> report { playback.reportStopped(track.id, positionMs) } }
    }

    private fun report(block: suspend () -> Unit) {
        reports.trySend(block)
    }

    private companion object {
        const val PROGRESS_MS = 10_000L
    }
}
