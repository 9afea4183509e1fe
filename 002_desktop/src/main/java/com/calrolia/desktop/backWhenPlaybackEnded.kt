package com.calrolia.desktop

import androidx.compose.runtime.MutableState

/** Backs out when playback has ended. */
internal suspend fun backWhenPlaybackEnded(onBack: () -> Unit, playbackEndedState: MutableState<Boolean>) {
    // The flag is not reset here, so every call made while it stays true invokes onBack again.
    if (readPlaybackEnded(playbackEndedState)) onBack()
}
