package com.calrolia.desktop.vlc

/**
 * What the frame pump should do for one wake signal.
 */
internal enum class PumpAction { Keep, LetGo, Take }
