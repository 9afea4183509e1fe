package com.calrolia.tv.player

/** What an [AudioEngine] does when a track ends: go on and stop at the end, repeat the track, or loop the queue. */
enum class RepeatMode { OFF, ONE, ALL }
