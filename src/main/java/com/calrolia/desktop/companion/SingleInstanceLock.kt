package com.calrolia.desktop.companion

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

/**
 * Single-instance guard.
 *
 * The lock is a file lock (`java.nio.channels.FileLock`), exclusive and tied to
 * this process. It is released deliberately by [close] and by the OS when the
 * process ends.
 * Release deletes nothing: the lock file stays; it is just not held. A lock file
 * with no live process behind it is therefore simply re-acquired by the next start.
 */
@StabilityInferred(parameters = 0)
class SingleInstanceLock private constructor(
    private val file: File,
    private val raf: RandomAccessFile,
    private val lock: FileLock,
) : AutoCloseable {

    /** Whether this instance still holds the lock. */
    fun isHeld(): Boolean = lock.isValid

    override fun close() {
        // Each step is wrapped separately, so a failed release still closes the file, and close
        // never throws.
        runCatching { if (lock.isValid) lock.release() }
        runCatching { raf.close() }
    }

    override fun toString(): String = "SingleInstanceLock(${file.absolutePath}, held=${isHeld()})"

    companion object {
        /**
         * Try to take the single-instance lock at [lockFile].
         *
         * [pid] is written into the file. Writing it is best-effort: a failed
         * write does not undo a lock that has already been granted.
         */
        fun acquire(lockFile: File, pid: Long = ProcessHandle.current().pid()): LockOutcome {
            // A bare relative name has no parent; then no directory is needed.
            lockFile.parentFile?.let {
                if (!it.isDirectory && !it.mkdirs()) {
                    return LockOutcome.Unusable("could not create ${it.absolutePath}")
                }
            }
            var raf: RandomAccessFile
            try {
                raf = RandomAccessFile(lockFile, "rw")
            } catch (t: Throwable) {
                return LockOutcome.Unusable(t.message ?: t.javaClass.simpleName)
            }

            val lock = try {
                // tryLock never blocks: it returns null when another process holds the lock.
                raf.channel.tryLock()
            } catch (e: OverlappingFileLockException) {
                // A lock from this same JVM — e.g. a second acquire in the same process.
                runCatching { raf.close() }
                return LockOutcome.AlreadyRunning
            } catch (t: Throwable) {
                // Every failure path closes the file, so a refused start leaves no open handle.
                runCatching { raf.close() }
                return LockOutcome.Unusable(t.message ?: t.javaClass.simpleName)
            } ?: run {
                runCatching { raf.close() }
                return LockOutcome.AlreadyRunning
            }

            runCatching {
                // Truncate first: writing "99\n" over an old "12345\n" would otherwise leave
                // "99\n45\n".
                raf.setLength(0)
                raf.write("$pid\n".toByteArray(Charsets.UTF_8))
                raf.channel.force(false)
            }
            // The file stays open here, because closing it would drop the lock.
            return LockOutcome.Held(SingleInstanceLock(lockFile, raf, lock))
        }
    }
}
