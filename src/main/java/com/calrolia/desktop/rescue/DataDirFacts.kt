package com.calrolia.desktop.rescue

/**
 * Facts about one data-dir candidate: its path plus two flags.
 */
data class DataDirFacts(
    val path: String,
    val configured: Boolean,
    /** Whether the data-dir signal comes from an authoritative setting. */
    val authoritative: Boolean,
)
