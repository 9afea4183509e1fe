package com.calrolia.desktop

/**
 * Tells the transport that playback is starting.
 */
suspend fun notifyPlaybackStart() {
    // Callers resume only once this transport call has returned.
    deps.transport.onPlaybackStart()
}
