package com.calrolia.desktop.update

import java.io.File

/**
 * The outcome of downloading and verifying an installer.
 */
sealed interface DownloadResult {
    /** Downloaded and verified - [file] is the installer path. */
    data class Verified(val file: File) : DownloadResult
    /** Downloaded, but the hash did NOT match the expected one. */
    data class HashMismatch(val expected: String, val actual: String) : DownloadResult
    /** The signature was refused; [why] says why. */
    data class SignatureRefused(val why: String) : DownloadResult

    /**
     * Downloading failed outright; [message] is the reason to show.
     */
    data class Failed(val message: String) : DownloadResult
    /**
     * A separate outcome from [Failed], with no message attached.
     */
    data object Stalled : DownloadResult
}
