package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.model.PlaybackFailureCopy
import com.calrolia.tv.player.SubtitleSelection
import java.util.concurrent.CancellationException

/**
 * Re-resolves the playing item when the requested burned-in subtitle differs from the one the
 * current stream carries, or when a subtitle reload has been requested since the last negotiation.
 */
internal class SubtitleNegotiation(
    private val subtitleRequest: Int?,
    private val repo: PlaybackRepository,
    private val target: MutableState<PlaybackTarget?>,
    private val negotiatedForReload: MutableState<Int>,
    private val subtitleReloads: MutableState<Int>,
    private val playingId: MutableState<String?>,
    private val resumeFromMs: MutableState<Long>,
    private val error: MutableState<String?>,
    private val selection: MutableState<SubtitleSelection?>,
) {
    /**
     * Skipped when the current stream already matches the request and no reload is pending.
     *
     * A failure before anything is playing is reported as a start failure; a failure while a stream
     * is playing leaves that stream as it is and points the selection back at its burned-in track.
     */
    suspend fun run() {
        // Captured before resolving, so the failure branch reports against what was playing when
        // negotiation began, not a target changed meanwhile.
        val playing = target.value
        val satisfied = when {
            // Nothing resolved yet, so a resolve is always needed.
            playing == null -> false
            // No request means any burned-in state of the current stream is accepted.
            subtitleRequest == null -> true
            // -1 asks for no burned-in subtitle.
            subtitleRequest != -1 -> playing.burnedInSubtitleIndex == subtitleRequest
            else -> playing.burnedInSubtitleIndex == null
        }
        // A reload counter ahead of the last negotiated one forces a resolve even when the stream
        // already matches.
        if (satisfied && negotiatedForReload.value == subtitleReloads.value) return

        // Marked before resolving, so a failed resolve is not retried for the same reload; only a
        // further reload triggers again.
        negotiatedForReload.value = subtitleReloads.value
        try {
            val wanted = repo.resolve(
                playingId.value!!,
                resumeFromMs.value,
                null,
                subtitleRequest,
            )
            // Diagnostic output when the variable is set to any value, including empty.
            if (System.getenv("CALROLIA_DEV_AUTOSUB") != null) {
                println(
                    "[subs] resolved burnIn=${wanted.burnedInSubtitleIndex} (asked " +
                        "$subtitleRequest) transcode=${wanted.isTranscode} " +
                        "resumeMs=${resumeFromMs.value} " +
                        "text=${wanted.subtitles.map { it.serverIndex }} " +
                        "burnable=${wanted.burnInSubtitles.map { it.serverIndex }}",
                )
            }
            // The target changes only on a successful resolve.
            target.value = wanted
        } catch (c: CancellationException) {
            // Rethrown so cancellation is never reported as a playback failure.
            throw c
        } catch (t: Throwable) {
            // Nothing was playing, so there is no stream to fall back to.
            if (playing == null) {
                System.err.println("[Player] negotiation failed: $t")
                error.value = PlaybackFailureCopy.forStartFailure(t)
            } else {
                // Show the burned-in track the playing stream actually has, keeping the current
                // text subtitle.
                selection.value = SubtitleSelection(
                    playing.burnedInSubtitleIndex,
                    selection.value?.textSubtitleId,
                )
            }
        }
    }
}
