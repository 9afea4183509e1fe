package com.calrolia.tv.player

import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Reads an upstream 503 as the server declining more work for now. */
object ServerBusy {
    /** A refusal: the [sentence] shown to the viewer and how long the server asked to wait. */
    data class Refusal(val sentence: String, val retryAfterMs: Long)

    /** Used when the server names no wait. */
    private const val DEFAULT_WAIT_MS = 15_000L
    private const val MAX_WAIT_MS = 300_000L
    private val BUSY_WORDS = Regex("(?i)busy|too many|limit|capacity|overload|transcod|try again")

    /**
     * A refusal for a 503 that says it is one, by a Retry-After header or a body (JSON or text) speaking of being
     * busy or at a limit. Other statuses, and 503 pages without either (a proxy's error page), give null.
     */
    fun read(status: Int, retryAfter: String?, contentType: String?, body: String?): Refusal? {
        if (status != 503) return null
        val waitMs = retryAfter?.let(::retryAfterMs)
        val html = contentType?.contains("html", ignoreCase = true) == true
        val speaks = !html && body != null && BUSY_WORDS.containsMatchIn(body)
        if (waitMs == null && !speaks) return null
        val sentence = if (body != null && !html && Regex("(?i)transcod").containsMatchIn(body)) {
            "Your server is busy converting other videos right now."
        } else {
            "Your server is busy with other streams right now."
        }
        return Refusal(sentence, (waitMs ?: DEFAULT_WAIT_MS).coerceIn(0L, MAX_WAIT_MS))
    }

    /** Retry-After as delta seconds or an HTTP date; null when it is neither. */
    private fun retryAfterMs(value: String): Long? {
        value.trim().toLongOrNull()?.let { return it * 1000 }
        return runCatching {
            Duration.between(ZonedDateTime.now(), ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME))
                .toMillis().coerceAtLeast(0L)
        }.getOrNull()
    }
}

/** When a refused stream may be tried again. */
object ServerBusyWait {
    fun mayRetry(refusal: ServerBusy.Refusal, waitedMs: Long): Boolean = waitedMs >= refusal.retryAfterMs

    /** Whole seconds left of the wait, never below zero. */
    fun secondsLeft(refusal: ServerBusy.Refusal, waitedMs: Long): Int =
        ((refusal.retryAfterMs - waitedMs).coerceAtLeast(0L) + 999L).div(1000L).toInt()
}

/** The wait line under a busy refusal. */
object ServerBusyCopy {
    fun waitLine(secondsLeft: Int): String = when {
        secondsLeft <= 0 -> "You can try again now."
        secondsLeft == 1 -> "You can try again in 1 second."
        else -> "You can try again in $secondsLeft seconds."
    }
}
