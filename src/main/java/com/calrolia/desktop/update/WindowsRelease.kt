package com.calrolia.desktop.update

import kotlinx.serialization.Serializable

/**
 * A Windows release entry: its version, download URL, SHA-256 checksum and size in MB.
 * Every field has a default, so a missing field decodes as empty or zero.
 */
@Serializable
public data class WindowsRelease(
    val version: String = "",
    val url: String = "",
    val sha256: String = "",
    val sizeMB: Double = 0.0,
)
