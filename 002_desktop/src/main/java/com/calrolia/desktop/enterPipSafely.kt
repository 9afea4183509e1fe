/*
 * Asks the video player to enter picture-in-picture and silently discards any exception the
 * request throws.
 */
package com.calrolia.desktop

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

internal suspend fun enterPipSafely(playerState: VideoPlayerState) {
    runCatching { playerState.enterPip() }
}
