/*
 * Forwards a playback-start signal to onPlaybackStart on deps.transport, as a suspend call.
 */
package com.calrolia.desktop

internal class PlaybackStartNotifier {
    suspend operator fun invoke(): Unit = deps.transport.onPlaybackStart()
}
