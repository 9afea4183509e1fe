package com.calrolia.tv.player

/** How a music play request treats its tracks: in order, or shuffled. */
enum class PlayAction { PLAY, SHUFFLE }
