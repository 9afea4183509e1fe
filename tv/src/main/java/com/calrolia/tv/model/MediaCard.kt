package com.calrolia.tv.model

/** One tile in a browse page or a detail's child list. */
data class MediaCard(
    val id: String,
    val name: String,
    /** The server's item type, e.g. "Movie", "Series", "Episode", "Audio". */
    val itemType: String,
    val isFolder: Boolean,
    val subtitle: String?,
    val imageUrl: String?,
    val played: Boolean,
    val resumePositionMs: Long,
    val runtimeMs: Long,
)
