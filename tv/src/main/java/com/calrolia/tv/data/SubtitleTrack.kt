package com.calrolia.tv.data

/**
 * One subtitle stream of a resolved title. Menus use [serverIndex] as its id. [url] is the server's sidecar
 * (`…/Stream.<codec>`), a `file:` URL for an offline copy, or empty for a track that can only be burned in.
 */
data class SubtitleTrack(
    val serverIndex: Int,
    val label: String,
    val isForced: Boolean,
    val codec: String,
    val url: String,
)
