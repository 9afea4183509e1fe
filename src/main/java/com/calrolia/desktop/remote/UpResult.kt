package com.calrolia.desktop.remote

/**
 * The outcome of an attempt to join the tailnet.
 */
sealed interface UpResult {
    /** Logged in; `tailscale up` configured the join. */
    data object LoggedIn : UpResult

    /**
     * The node has no valid identity. [url] is the login approval URL
     * that has to be opened to log the node in.
     */
    data class NeedsLogin(val url: String) : UpResult

    /** The join failed; [message] describes why. */
    data class Failed(val message: String) : UpResult

    /** The CLI isn't installed at all. */
    data object NotInstalled : UpResult
}
