package com.calrolia.desktop.companion

/**
 * Outcome of attempting to write a [ClaimRecord].
 */
sealed interface ClaimWrite {
    /** The record was written. */
    data class Written(val record: ClaimRecord) : ClaimWrite

    /** A claim already exists; nothing was written. */
    data object AlreadyClaimed : ClaimWrite

    /** The attempt could not be completed; [why] says what went wrong. */
    data class Unwritable(val why: String) : ClaimWrite
}
