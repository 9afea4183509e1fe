/*
 * Holds an optional burn-in index and an optional text subtitle id as one value with read-only
 * fields; either may be null.
 */
package com.calrolia.desktop

private data class SubtitleSelection(
    val burnInIndex: Int?,
    val textSubtitleId: String?,
)
