package com.calrolia.tv.offline

import kotlinx.serialization.Serializable

/** The download settings: the default quality, a storage budget, and what is cleared away on its own. */
@Serializable
data class DownloadSettings(
    val defaultQuality: DownloadQuality = DownloadQuality.ORIGINAL,
    /** At most this many bytes of downloads; null means only the computer's free space limits them. */
    val budgetBytes: Long? = null,
    /** Remove a downloaded title once it has been watched. */
    val deleteWatched: Boolean = false,
    /** Keep only the last this-many downloaded episodes of each series; null keeps them all. */
    val keepLastEpisodes: Int? = null,
)
