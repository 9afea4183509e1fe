package com.calrolia.desktop.remote

/**
 * What the panel shows for the entry action.
 */
enum class AwayFromHomeEntry {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal-based comparisons.
     */
    Hidden,
    Pair,
    Repair,
}
