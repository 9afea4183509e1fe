/*
 * Decides what happens after playback ends naturally: NextUpChain chooses between leaving,
 * chaining straight to the next episode, or chaining after a countdown card shown through the
 * end-card seconds state.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpEnding
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.PlaybackTarget
import kotlinx.coroutines.delay

internal suspend fun playNextUpAfterEnd(
    runtimeMs: Long,
    nextUp: NextUpInfo?,
    target: PlaybackTarget,
    decision: NextUpDecision,
    onBack: () -> Unit,
    onPlayNext: (NextEpisode) -> Unit,
    endCardSecondsState: MutableState<Int?>,
    playbackEndedState: MutableState<Boolean>,
) {
    setEndCardSeconds(endCardSecondsState, null)
    // If playback has not ended, the call only clears the card.
    if (!getPlaybackEnded(playbackEndedState)) return
    when (val ending = NextUpChain.onNaturalEnd(runtimeMs, nextUp, target.skipSegments, runtimeMs, decision)) {
        NextUpEnding.Leave -> onBack()
        is NextUpEnding.Chain -> onPlayNext(ending.next)
        is NextUpEnding.ChainAfterCard -> {
            // Shows 5, 4, 3, 2, 1 a second apart, so the card lasts about five seconds.
            for (s in 5 downTo 1) {
                setEndCardSeconds(endCardSecondsState, s)
                delay(1000)
            }
            // Hides the card before moving on to the next episode.
            setEndCardSeconds(endCardSecondsState, null)
            onPlayNext(ending.next)
        }
    }
}
