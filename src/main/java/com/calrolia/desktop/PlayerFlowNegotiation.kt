package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.model.PlaybackFailureCopy
import com.calrolia.tv.player.SubtitleSelection
import java.util.concurrent.CancellationException

/**
 * Ask the server for a stream for [subtitleRequest]. Skipped when the current target already satisfies the request
 * and no subtitle reload is pending. A failure while something is playing leaves the target and error alone; it
 * restores the burn-in selection and rolls back an unapplied cap step.
 */
internal suspend fun playerFlowNegotiation(
    subtitleRequest: Int?,
    repo: PlaybackRepository,
    awayCapNow: (current: Long?, target: Long?) -> Long?,
    target: MutableState<PlaybackTarget?>,
    steppedCapBps: MutableState<Long?>,
    negotiatedForReload: MutableState<Int>,
    subtitleReloads: MutableState<Int>,
    playingId: MutableState<String>,
    resumeFromMs: MutableState<Long>,
    stepApplied: MutableState<Long?>,
    startLowered: MutableState<Pair<Boolean, Long?>?>,
    error: MutableState<String?>,
    selection: MutableState<SubtitleSelection?>,
    stepFailures: MutableState<Int>,
) {
    val current = target.value
    val current_ = current
    val requestSettles =
        when {
            current_ == null -> false
            // The current target is not yet at the stepped cap.
            steppedCapBps.value != null && current_.capBps != steppedCapBps.value -> false
            subtitleRequest == null -> true
            // A specific track must be the one being burned in.
            subtitleRequest != -1 -> current_.burnedInSubtitleIndex == subtitleRequest
            // -1 means "OFF": a stream about to BURN a track wasn't asked for it.
            else -> current_.burnedInSubtitleIndex == null
        }
    // Skip only when the target already matches and no subtitle reload happened since the last
    // negotiation; a fetched subtitle forces a fresh resolve even for a matching stream.
    if (requestSettles && negotiatedForReload.value == subtitleReloads.value) return
    // Marked before resolving, so a failed attempt is not retried for the same reload count.
    negotiatedForReload.value = subtitleReloads.value
    try {
        // Without a current target the stepped cap is asked for as is; otherwise it is adjusted against the current cap.
        val cap =
            if (current_ == null) {
                steppedCapBps.value
            } else {
                awayCapNow(
                    steppedCapBps.value,
                    current_.capBps,
                )
            }
        val t = repo.resolve(playingId.value, resumeFromMs.value, cap, subtitleRequest)
        // Dev-only subtitle diagnostics.
        if (System.getenv("CALROLIA_DEV_AUTOSUB") != null) {
            println(
                "[subs] resolved burnIn=${t.burnedInSubtitleIndex} (asked $subtitleRequest) " +
                    "transcode=${t.isTranscode} " +
                    "resumeMs=${resumeFromMs.value} " +
                    "text=${t.subtitles.map { tr -> tr.serverIndex }} " +
                    "burnable=${t.burnInSubtitles.map { tr -> tr.serverIndex }}",
            )
        }
        target.value = t
        // Remembers the last stepped cap that resolved, which a later failure rolls back to.
        stepApplied.value = steppedCapBps.value
        target.value?.let { lower ->
            if (startLowered.value == null) {
                startLowered.value = lower.loweredAtStart to lower.capBps
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not reported as a failed negotiation.
        throw e
    } catch (e: Throwable) {
        if (current_ == null) {
            System.err.println("[Player] negotiation failed: $e")
            error.value = PlaybackFailureCopy.forStartFailure(e)
        } else {
            val burn = current_.burnedInSubtitleIndex
            // Point the selection back at the track the playing stream actually burns in, keeping
            // the text subtitle choice.
            selection.value =
                SubtitleSelection(
                    burn,
                    selection.value?.textSubtitleId,
                )
            // A cap step the playing stream never reached is undone and counted as a failure.
            if (steppedCapBps.value != null && current_.capBps != steppedCapBps.value) {
                steppedCapBps.value = stepApplied.value
                stepFailures.value += 1
            }
        }
    }
}
