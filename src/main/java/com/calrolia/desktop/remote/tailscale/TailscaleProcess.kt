package com.calrolia.desktop.remote.tailscale

/**
 * The single `exec` seam between Tailscale-orchestration code and the
 * local `tailscale` CLI.
 */
interface TailscaleProcess {
    /**
     * Run `command` to completion (or [timeoutSeconds] elapsed). Returns
     * the captured streams; on timeout, `exitCode` is set to `-1` and the
     * child has been destroyed before the function returns. Throws
     * [kotlin.coroutines.cancellation.CancellationException] if the calling
     * coroutine is cancelled.
     */
    suspend fun exec(
        command: List<String>,
        timeoutSeconds: Long,
    ): ExecOutcome
}
