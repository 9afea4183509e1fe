package com.calrolia.tv.setup.pchost

/** What one command run gave back: its exit [code] and both outputs. */
data class PcExecOutcome(val code: Int, val out: String, val err: String) {
    /** The command ran and exited with 0. */
    val ok: Boolean get() = code == 0

    /** The command could not be started at all (code -2). */
    val notStarted: Boolean get() = code == -2
}

/** The answer to one file-system step on the PC. */
sealed interface PcIoAnswer {
    data object Ok : PcIoAnswer

    /** The step did not work; [message] says why. */
    data class Failed(val message: String) : PcIoAnswer
}

/**
 * Host operations on the PC that runs the server. A timed-out run is killed with code -1, a run that
 * could not start gets -2, and a declined elevation prompt gets -3.
 */
interface PcHostOps {
    /** Runs [command] and waits at most [timeoutSeconds] for it. */
    suspend fun exec(command: List<String>, timeoutSeconds: Long): PcExecOutcome

    /** Runs [command] with administrator rights, which the person may decline. */
    suspend fun execElevated(command: List<String>, timeoutSeconds: Long): PcExecOutcome

    /** Creates the folder at [path] and its parents; an existing folder is fine. */
    suspend fun createDirectory(path: String): PcIoAnswer

    /** Writes [content] as UTF-8 to [path], replacing any file there. */
    suspend fun writeTextFile(path: String, content: String): PcIoAnswer

    /** Whether nothing on this PC listens on [port]. */
    suspend fun isPortFree(port: Int): Boolean

    /** This PC's home-network IPv4 address, or null when it has none. */
    suspend fun lanAddress(): String?
}
