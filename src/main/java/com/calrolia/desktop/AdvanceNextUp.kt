package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpSurface

/** Plays the next episode right away unless the end-card countdown is running. */
fun advanceNextUp(nextUpChip: NextUpSurface, endCardSeconds: MutableState<Int?>, onPlayNext: (NextEpisode) -> Unit) {
    // A null countdown means no end card is running; a null next episode plays nothing.
    if (getEndCardSeconds(endCardSeconds) == null) NextUpChain.chainNow(nextUpChip)?.let(onPlayNext)
}
