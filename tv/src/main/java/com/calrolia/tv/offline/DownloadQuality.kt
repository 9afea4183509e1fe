package com.calrolia.tv.offline

/** How a title is kept: the server's file as is, or a copy the server converts to a lower bitrate. */
enum class DownloadQuality(val label: String, val videoBitrateBps: Long?) {
    ORIGINAL("Original", null),
    HIGH("High", 8_000_000),
    MEDIUM("Medium", 4_000_000),
    LOW("Low", 1_500_000),
}
