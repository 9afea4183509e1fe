/*
 * Lifecycle states a VLC player can report, from Idle through Error.
 */
package com.calrolia.desktop.vlc

enum class VlcPlaybackState { Idle, Opening, Buffering, Playing, Paused, Stopped, Ended, Error }
