package com.calrolia.desktop

/** Tells the transport that playback is starting. */
internal suspend fun notifyPlaybackStart() = getDeps().transport.onPlaybackStart()
