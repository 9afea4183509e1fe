package com.calrolia.desktop.remote

/**
 * The three lines of evidence weighed before trusting a "is this house the published one"
 * answer, as already-resolved Booleans.
 *
 *  • [recordedHere]: the server's record names this machine.
 *  • [serverHere]: this machine is plausibly itself the published server.
 *  • [stoodDown]: this machine is deliberately not serving right now.
 */
data class PublisherEvidence(val recordedHere: Boolean, val serverHere: Boolean, val stoodDown: Boolean) {
    /** The evidence as space-separated `name=value` pairs for log lines. */
    fun logFields(): String = "recordedHere=$recordedHere serverHere=$serverHere stoodDown=$stoodDown"
}
