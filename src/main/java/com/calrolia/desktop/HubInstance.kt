/*
 * Decides whether this process becomes the single running instance for a profile directory by
 * retrying a file lock until a deadline. A held lock yields First, an unusable lock yields
 * Unlocked with its reason, and a timeout yields Second after writing a show-request file. The
 * running instance polls takeShowRequest to consume that file and come forward.
 */
package com.calrolia.desktop

import com.calrolia.desktop.companion.LockOutcome
import com.calrolia.desktop.companion.SingleInstanceLock
import java.io.File

internal object HubInstance {

    const val LOCK_FILE = "calrolia-app.lock"

    const val SHOW_REQUEST_FILE = "calrolia-show.request"

    const val RESTART_HANDOFF_ENV = "CALROLIA_RESTART_HANDOFF"

    const val LAUNCH_WAIT_MS = 3_000L

    const val RESTART_WAIT_MS = 30_000L

    fun claim(
        profileDir: File,
        waitMs: Long,
        pollMs: Long = 250L,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        clock: () -> Long = System::currentTimeMillis,
    ): Claim {
        // The deadline is fixed once, so with waitMs 3000 and pollMs 250, attempts repeat every
        // 250 ms until 3000 ms have passed.
        val deadline = clock() + waitMs
        while (true) {
            when (val outcome = SingleInstanceLock.acquire(File(profileDir, LOCK_FILE))) {
                is LockOutcome.Held -> return Claim.First(outcome.lock)

                is LockOutcome.Unusable -> return Claim.Unlocked(outcome.reason)

                // Another instance holds the lock, so keep polling until the deadline.
                LockOutcome.AlreadyRunning -> Unit
            }
            if (clock() >= deadline) break
            sleep(pollMs)
        }
        // Ask the running instance to bring its window forward.
        runCatching { File(profileDir, SHOW_REQUEST_FILE).writeText(clock().toString()) }
        return Claim.Second
    }

    fun takeShowRequest(profileDir: File): Boolean {
        val request = File(profileDir, SHOW_REQUEST_FILE)
        // Deleting consumes the request, so each write is reported once, and a failed delete
        // returns false.
        return request.exists() && request.delete()
    }

    sealed interface Claim {
        data class First(val lock: SingleInstanceLock) : Claim

        data object Second : Claim

        data class Unlocked(val why: String) : Claim
    }
}
