package com.calrolia.desktop.downloads

import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.offline.DownloadState
import com.calrolia.tv.offline.OfflineDownload
import com.calrolia.tv.offline.ParkedSet
import com.calrolia.tv.offline.keptForAnotherServerLine
import com.calrolia.tv.offline.strandedSweepAsk
import com.calrolia.tv.settings.DownloadsGroupUi

/** Everything the desktop offline UI renders from. */
data class DesktopDownloadsUi(
    /** Every download job. */
    val items: List<OfflineDownload> = emptyList(),
    /** Ids of items already watched. */
    val watched: Set<String> = emptySet(),
    val usedBytes: Long = 0,
    val remainingBytes: Long = 0,
    /** Free space on the download drive. */
    val deviceFreeBytes: Long = 0,
    /** Space always kept free; 10 GiB by default. */
    val reserveBytes: Long = 10L * 1024 * 1024 * 1024,
    val settings: DownloadSettings = DownloadSettings(),
    val entitled: Boolean = false,
    /** Status line shown to the user, if any. */
    val message: String? = null,
    /** Parked retention sets — downloads kept for servers other than this one. */
    val parked: List<ParkedSet> = emptyList(),
) {
    /** Line about storage kept for another server, or null. */
    val keptLine: String? get() = keptForAnotherServerLine(parked)
    /** The configured download budget from the settings. */
    val budgetBytes: Long? get() = settings.budgetBytes

    /** Jobs running or queued. */
    val activeCount: Int
        get() = items.count {
            // Only running and queued jobs count. Finished jobs and those in any other state are
            // left out.
            it.state == DownloadState.RUNNING || it.state == DownloadState.QUEUED
        }

    /** Whether any saved job belongs to a series. */
    val holdsEpisodes: Boolean get() = items.any { !it.seriesName.isNullOrBlank() }

    /** Whether any job has finished. */
    val holdsCompleted: Boolean get() = items.any { it.state == DownloadState.COMPLETE }

    /**
     * If several jobs share an itemId, the first in list order wins. Returns null when no job
     * matches.
     */
    fun entryFor(itemId: String): OfflineDownload? = items.firstOrNull { it.itemId == itemId }

    /** The sweep prompt for downloads stranded in [folderPath], or null. */
    fun strandedAsk(folderPath: String): String? = strandedSweepAsk(parked, folderPath)

    /**
     * The derived values (budgetBytes, activeCount, holdsEpisodes) are computed when this is
     * called, so the group reflects this snapshot only. A null folderPath is passed through
     * unchanged.
     */
    fun settingsGroup(folderPath: String?): DownloadsGroupUi = DownloadsGroupUi(
        settings = settings,
        usedBytes = usedBytes,
        remainingBytes = remainingBytes,
        budgetBytes = budgetBytes,
        reserveBytes = reserveBytes,
        activeCount = activeCount,
        holdsEpisodes = holdsEpisodes,
        folderPath = folderPath,
        entitled = entitled,
    )
}
