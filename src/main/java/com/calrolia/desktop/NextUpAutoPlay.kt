package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpSurface

/**
 * Plays the episode [NextUpChain.chainNow] yields for [nextUpChip], unless the end card is
 * showing ([endCardSeconds] non-null).
 */
@Composable
fun NextUpAutoPlay(
    nextUpChip: NextUpSurface,
    endCardSeconds: MutableState<Int?>,
    onPlayNext: (NextEpisode) -> Unit,
) {
    LaunchedEffect(nextUpChip) {
        // The end card is checked once per nextUpChip change; a change to endCardSeconds alone
        // doesn't rerun this. A null from chainNow plays nothing.
        if (getEndCardSeconds(endCardSeconds) == null) NextUpChain.chainNow(nextUpChip)?.let(onPlayNext)
    }
}
