package com.calrolia.tv.offline

import java.util.Locale

/** [bytes] in binary units, one decimal below ten: "0 B", "640 KB", "1.4 GB", "10 GB". */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < UNITS.lastIndex) {
        value /= 1024
        unit++
    }
    val number = if (value < 10) String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0") else value.toLong().toString()
    return "$number ${UNITS[unit]}"
}

/** The storage line: room used, room left, and the budget when one is set. */
fun storageSummary(usedBytes: Long, remainingBytes: Long, budgetBytes: Long?): String =
    if (budgetBytes == null) {
        "${formatBytes(usedBytes)} used · ${formatBytes(remainingBytes)} free for downloads"
    } else {
        "${formatBytes(usedBytes)} of your ${formatBytes(budgetBytes)} budget used · ${formatBytes(remainingBytes)} left"
    }

/** One download's status line. */
fun rowStatus(item: OfflineDownload): String = when (item.state) {
    DownloadState.RUNNING -> {
        val total = item.bytesTotal
        val percent = item.fraction?.let { " · ${(it * 100).toInt()}%" }.orEmpty()
        val size = if (total != null) " · ${formatBytes(item.bytesDone)} of ${formatBytes(total)}" else " · ${formatBytes(item.bytesDone)}"
        "Downloading$percent$size"
    }
    DownloadState.QUEUED -> "Waiting to download"
    DownloadState.PAUSED -> "Paused" + item.fraction?.let { " at ${(it * 100).toInt()}%" }.orEmpty()
    DownloadState.FAILED -> "Didn't finish" + item.error?.let { ": $it" }.orEmpty()
    DownloadState.COMPLETE -> buildString {
        append("On this computer · ")
        append(formatBytes(item.bytesDone))
        if (item.quality != DownloadQuality.ORIGINAL) append(" · ${item.quality.label} quality")
        if (item.watched) append(" · Watched")
    }
}

/** The series line above an episode's name ("Series · S1 E2"), or null for anything else. */
fun seriesLine(item: OfflineDownload): String? {
    val series = item.seriesName?.takeIf { it.isNotBlank() } ?: return null
    val number = listOfNotNull(item.season?.let { "S$it" }, item.episode?.let { "E$it" }).joinToString(" ")
    return if (number.isEmpty()) series else "$series · $number"
}

/** The line about downloads kept for another server or member, or null when there are none. */
fun keptForAnotherServerLine(parked: List<ParkedSet>): String? {
    if (parked.isEmpty()) return null
    val count = parked.sumOf { it.count }
    val whose = when {
        parked.all { it.sameServer } -> "another member of your household"
        parked.none { it.sameServer } -> "another server"
        else -> "another server or household member"
    }
    return "Also kept here: ${titles(count)} (${formatBytes(parked.sumOf { it.bytes })}) for $whose. They play again after signing in there."
}

/** The parked sets no one on this install can reach: those of a server other than the one connected now. */
fun strandedHere(parked: List<ParkedSet>): List<ParkedSet> = parked.filter { !it.sameServer }

/** The question whether to forget the downloads stranded in [folderPath], or null when there are none. */
fun strandedSweepAsk(parked: List<ParkedSet>, folderPath: String): String? {
    val stranded = strandedHere(parked).takeIf { it.isNotEmpty() } ?: return null
    return "${titles(stranded.sumOf { it.count })} (${formatBytes(stranded.sumOf { it.bytes })}) in $folderPath belong to a server " +
        "Calrolia is no longer connected to. Forget them to get the space back?"
}

private fun titles(count: Int): String = if (count == 1) "1 download" else "$count downloads"

private val UNITS = listOf("B", "KB", "MB", "GB", "TB")
