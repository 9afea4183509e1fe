package com.calrolia.desktop.remote.tailscale

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Production implementation of [TailscaleProcess] backed by
 * `java.lang.ProcessBuilder`. Each call to [exec] spawns a fresh child
 * process whose stdout and stderr are drained on daemon threads.
 *
 * On timeout the child is destroyed forcibly, the reader threads get up to
 * one second each to finish, and the outcome carries exit code `-1`.
 *
 * Cancellation: `runInterruptible` turns coroutine cancellation into a
 * thread interrupt, which `Process.waitFor` answers with
 * InterruptedException; the `finally` block still destroys a live child.
 */
object RealTailscaleProcess : TailscaleProcess {

    override suspend fun exec(
        command: List<String>,
        timeoutSeconds: Long,
    ): ExecOutcome {
        return runInterruptible(Dispatchers.IO) {
            val proc = ProcessBuilder(command).redirectErrorStream(false).start()
            val out = StringBuilder()
            val err = StringBuilder()
            // Both pipes are drained on their own threads at the same time, so a child that fills
            // one pipe's buffer cannot stall while waitFor is still waiting on it.
            val outReader = Thread {
                BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8), 8192)
                    .useLines { lines ->
                        lines.forEach { synchronized(out) { out.appendLine(it) } }
                    }
            }.apply { isDaemon = true; start() }
            val errReader = Thread {
                BufferedReader(InputStreamReader(proc.errorStream, Charsets.UTF_8), 8192)
                    .useLines { lines ->
                        lines.forEach { synchronized(err) { err.appendLine(it) } }
                    }
            }.apply { isDaemon = true; start() }
            try {
                // An interrupt from coroutine cancellation makes this throw InterruptedException,
                // which skips both branches but still runs the finally block.
                val finished = proc.waitFor(timeoutSeconds, TimeUnit.SECONDS)
                if (!finished) {
                    proc.destroyForcibly()
                    // Killing the child closes its pipes so the readers reach end of stream. Each
                    // join is capped at one second, so the output returned may be partial.
                    outReader.join(1_000)
                    errReader.join(1_000)
                    ExecOutcome(
                        code = -1,
                        out = synchronized(out) { out.toString() },
                        err = synchronized(err) { err.toString() },
                    )
                } else {
                    // The child has exited, but the readers may still be appending buffered lines.
                    // Joining before toString avoids losing the tail of the output.
                    outReader.join(1_000)
                    errReader.join(1_000)
                    ExecOutcome(
                        code = proc.exitValue(),
                        out = synchronized(out) { out.toString() },
                        err = synchronized(err) { err.toString() },
                    )
                }
            } finally {
                // This covers the paths that skip both branches, such as an interrupt, so no child
                // outlives the call.
                if (proc.isAlive) proc.destroyForcibly()
            }
        }
    }
}
