package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpEnding
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.PlaybackTarget
import kotlinx.coroutines.delay

/**
 * At natural end apply the next-up decision: leave ([onBack]), play the next episode at once, or
 * count the end card down from five seconds before playing it ([onPlayNext]). Does nothing unless
 * [playbackEnded] is set.
 */
suspend fun handleNaturalEnd(
    runtimeMs: Long,
    nextUp: NextUpInfo,
    target: PlaybackTarget,
    decision: NextUpDecision,
    onBack: () -> Unit,
    onPlayNext: (NextEpisode) -> Unit,
    endCardSeconds: MutableState<Int?>,
    playbackEnded: MutableState<Boolean>,
) {
    val ended by playbackEnded
    // Cleared before the ended check, so a card from an earlier countdown never lingers.
    endCardSeconds.value = null
    if (!ended) return
    when (val e = NextUpChain.onNaturalEnd(runtimeMs, nextUp, target.skipSegments, runtimeMs, decision)) {
        NextUpEnding.Leave -> onBack()

        is NextUpEnding.Chain -> onPlayNext(e.next)

        is NextUpEnding.ChainAfterCard -> {
            // Shows 5, 4, 3, 2, 1 for one second each, so the next episode starts about five
            // seconds later. Cancelling during a delay skips onPlayNext.
            for (s in 5 downTo 1) {
                endCardSeconds.value = s
                delay(1000)
            }
            endCardSeconds.value = null
            onPlayNext(e.next)
        }
    }
}
