package com.calrolia.tv.player

/** The status line of a title playing away from home. */
object AwayPlaybackCopy {
    /** A line when the quality was stepped down or still plays lowered; null when there is nothing to say. */
    fun statusLine(awayStepped: Boolean, stillLowered: Boolean, remoteViewers: Int): String? {
        val shared = when {
            remoteViewers == 1 -> " Your server is also streaming to 1 other viewer."
            remoteViewers > 1 -> " Your server is also streaming to $remoteViewers other viewers."
            else -> ""
        }
        return when {
            awayStepped -> "Lowered the quality to keep playing smoothly away from home.$shared"
            stillLowered -> "Playing at a lower quality away from home.$shared"
            else -> null
        }
    }
}
