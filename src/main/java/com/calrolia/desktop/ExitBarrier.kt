package com.calrolia.desktop

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Work that must finish before the app exits (the player's Stopped report, the video engine's close). Tracked work
 * leaves the barrier when it completes; [await] blocks the exit until the rest is done or the time is up.
 */
object ExitBarrier {
    /** Each pending job or future, with what it is for. */
    private val pending = ConcurrentHashMap<Any, String>()

    fun track(what: String, job: Job) {
        pending[job] = what
        job.invokeOnCompletion { pending.remove(job) }
    }

    fun track(what: String, task: Future<*>) {
        pending.keys.removeIf { it is Future<*> && it.isDone }
        if (!task.isDone) pending[task] = what
    }

    /** Waits for the tracked work, [timeoutMs] in all; returns what had not finished by then. */
    fun await(timeoutMs: Long = 5_000L): List<String> {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        for ((handle, _) in pending.entries.toList()) {
            val leftMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (leftMs <= 0L) break
            when (handle) {
                is Job -> runBlocking { withTimeoutOrNull(leftMs) { handle.join() } }
                is Future<*> -> runCatching { handle.get(leftMs, TimeUnit.MILLISECONDS) }
            }
            if ((handle as? Job)?.isCompleted ?: (handle as Future<*>).isDone) pending.remove(handle)
        }
        val left = pending.values.toList()
        if (left.isNotEmpty()) println("[exit] leaving before ${left.joinToString()} finished")
        return left
    }
}
