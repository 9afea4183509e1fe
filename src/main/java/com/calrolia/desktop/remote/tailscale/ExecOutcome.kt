package com.calrolia.desktop.remote.tailscale

/**
 * Result of running the tailscale CLI: its exit code and captured stdout/stderr.
 */
data class ExecOutcome(val code: Int, val out: String, val err: String) {
    /**
     * Any code equal to -1 counts as a timeout, whatever produced it.
     */
    val timedOut: Boolean
        get() = code == TIMED_OUT

    companion object {
        /** code == -1 means we timed out waiting for the process. */
        const val TIMED_OUT: Int = -1
    }
}
