package com.calrolia.tv.data

import java.util.concurrent.ConcurrentHashMap

/** This device's own per-title resume memory, kept for the life of the process. */
object PlaybackMemos {
    private val exits = ConcurrentHashMap<String, Long>()

    /** Where [itemId] resumes: this device's remembered exit when there is one, else [serverResumeMs]. */
    fun resolveResume(itemId: String, serverResumeMs: Long): Long = exits[itemId] ?: serverResumeMs

    /** Remembers where [itemId] was left; a position of 0 or less forgets it. */
    fun rememberExit(itemId: String, positionMs: Long) {
        if (positionMs > 0L) exits[itemId] = positionMs else exits.remove(itemId)
    }

    fun forget(itemId: String) {
        exits.remove(itemId)
    }
}
