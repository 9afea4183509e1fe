package com.calrolia.tv.settings

import com.calrolia.tv.offline.DownloadSettings

/** What the Downloads group of Settings shows: the settings, the room they take, and whether new downloads may start. */
data class DownloadsGroupUi(
    val settings: DownloadSettings,
    val usedBytes: Long,
    val remainingBytes: Long,
    val budgetBytes: Long?,
    val reserveBytes: Long,
    /** Jobs running or waiting. */
    val activeCount: Int,
    /** Whether any download is an episode, which is when keep-last-episodes matters. */
    val holdsEpisodes: Boolean,
    /** The downloads folder, when it can be opened. */
    val folderPath: String?,
    val entitled: Boolean,
)
