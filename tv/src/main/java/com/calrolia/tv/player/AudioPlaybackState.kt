package com.calrolia.tv.player

/** Where an [AudioEngine] is: IDLE → BUFFERING → PLAYING/PAUSED → ENDED. */
enum class AudioPlaybackState { IDLE, BUFFERING, PLAYING, PAUSED, ENDED }
