package com.calrolia.desktop

// Whether the burn-in advisory has already been shown during this process.
internal object BurnInNotice {
    /**
     * Held only in memory, so it resets to false on each launch.
     */
    var shown: Boolean = false
}
