package com.calrolia.tv.offline

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** How much room downloads take and have left on this computer. */
data class StorageReading(val usedBytes: Long, val remainingBytes: Long, val deviceFreeBytes: Long, val reserveBytes: Long)

/**
 * The managed downloads under [root]: one set per server and member ([identity]), each a folder of title
 * folders and a `catalog.json` of its jobs and the watch reports still owed. New downloads need [entitled];
 * what is already kept stays and plays without it.
 */
class DownloadManager(
    private val root: File,
    private val identity: suspend () -> OfflineIdentity,
    private val settings: suspend () -> DownloadSettings,
    private val entitled: suspend () -> Boolean,
    private val clock: () -> Long = System::currentTimeMillis,
    private val freeSpace: (File) -> Long = { it.usableSpace },
) {
    private val lock = Mutex()
    private var set: SetKey? = null
    private val _state = MutableStateFlow(OfflineState())
    val state: StateFlow<OfflineState> = _state.asStateFlow()

    /** The job being copied now; its title folder is removed only once the copy lets go of it. */
    private var running: RunSlot? = null
    private val orphans = mutableSetOf<File>()

    /** Reopens the catalog of the set the current identity names; a job left running by an earlier run waits again. */
    suspend fun catalog() {
        val key = SetKey.of(identity())
        lock.withLock {
            set = key
            val file = key?.let { read(it) }
            val busy = running?.takeIf { it.key == key }?.itemId
            _state.value = OfflineState(
                items = file?.items.orEmpty()
                    .map { if (it.state == DownloadState.RUNNING && it.itemId != busy) it.copy(state = DownloadState.QUEUED) else it }
                    .associateBy { it.itemId },
                pendingReports = file?.reports.orEmpty().associateBy { it.itemId },
            )
        }
    }

    /** Queues [request]; refused without an active plan, a connection, or room within the budget and reserve. */
    suspend fun request(request: DownloadRequest): RequestOutcome {
        if (!entitled()) return RequestOutcome.Refused(NOT_ENTITLED)
        val settings = settings()
        val room = storage()
        return lock.withLock {
            if (set == null) return@withLock RequestOutcome.Refused("Connect to your server before downloading.")
            val existing = _state.value.items[request.itemId]
            when (existing?.state) {
                DownloadState.COMPLETE -> return@withLock RequestOutcome.Refused("${existing.name} is already on this computer.")
                DownloadState.RUNNING, DownloadState.QUEUED -> return@withLock RequestOutcome.Queued
                DownloadState.PAUSED, DownloadState.FAILED -> {
                    put(existing.copy(state = DownloadState.QUEUED, error = null))
                    return@withLock RequestOutcome.Queued
                }
                null -> Unit
            }
            roomRefusal(settings, room)?.let { return@withLock RequestOutcome.Refused(it) }
            put(
                OfflineDownload(
                    itemId = request.itemId,
                    name = request.name,
                    state = DownloadState.QUEUED,
                    quality = request.quality ?: settings.defaultQuality,
                    requestedAtMs = clock(),
                    itemType = request.itemType,
                    runtimeMs = request.runtimeMs,
                    seriesName = request.seriesName,
                ),
            )
            RequestOutcome.Queued
        }
    }

    /** Stops a running or waiting job; what was copied stays for a retry. */
    suspend fun pause(itemId: String) = lock.withLock {
        val item = _state.value.items[itemId] ?: return@withLock
        if (item.state == DownloadState.RUNNING || item.state == DownloadState.QUEUED) put(item.copy(state = DownloadState.PAUSED))
    }

    /** Removes a job and its files. */
    suspend fun remove(itemId: String) = lock.withLock { drop(listOf(itemId)) }

    /** Removes every job of the open set and its files. */
    suspend fun removeAll() = lock.withLock { drop(_state.value.items.keys.toList()) }

    /** Clears away watched titles (with delete-watched on) and episodes beyond the last ones to keep. */
    suspend fun applyRetention() {
        val settings = settings()
        lock.withLock {
            val done = _state.value.items.values.filter { it.state == DownloadState.COMPLETE }
            val watched = if (settings.deleteWatched) done.filter { it.watched } else emptyList()
            val surplus = settings.keepLastEpisodes?.let { keep ->
                done.filter { it.seriesId != null || it.seriesName != null }
                    .groupBy { it.seriesId ?: it.seriesName }
                    .values.flatMap { episodes ->
                        episodes.sortedWith(compareBy<OfflineDownload>({ it.season ?: 0 }, { it.episode ?: 0 }, { it.requestedAtMs }))
                            .dropLast(keep.coerceAtLeast(0))
                    }
            }.orEmpty()
            drop((watched + surplus).map { it.itemId }.distinct())
        }
    }

    /** Room taken by everything under the downloads folder, and room left under the budget and the reserve. */
    suspend fun storage(): StorageReading = withContext(Dispatchers.IO) {
        val used = sizeOf(root)
        val free = freeSpace(root.apply { mkdirs() })
        val budget = settings().budgetBytes
        val left = minOf(free - RESERVE_BYTES, budget?.minus(used) ?: Long.MAX_VALUE)
        StorageReading(used, left.coerceAtLeast(0), free, RESERVE_BYTES)
    }

    /** The sets kept for other servers or members. */
    suspend fun parkedSets(): List<ParkedSet> = withContext(Dispatchers.IO) {
        val open = lock.withLock { set }
        setFolders().mapNotNull { dir ->
            val file = readFile(File(dir, CATALOG)) ?: return@mapNotNull null
            val key = SetKey(file.serverId, file.userId)
            if (key == open) return@mapNotNull null
            ParkedSet(key.serverId, key.userId, file.items.size, sizeOf(dir), sameServer = key.serverId == open?.serverId)
        }
    }

    /** Removes a parked set and its files; the open set is never forgotten this way. */
    suspend fun forgetParked(serverId: String, userId: String) = lock.withLock {
        val key = SetKey(serverId, userId)
        if (key == set || running?.key == key) return@withLock
        withContext(Dispatchers.IO) {
            val dir = key.dir(root)
            dir.deleteRecursively()
            dir.parentFile?.takeIf { it.list()?.isEmpty() == true }?.delete()
        }
    }

    // ---- for the coordinator, the watch gateway and offline playback ----

    internal suspend fun mayDownload(): Boolean = entitled()

    /** Takes the oldest waiting job of the open set and marks it running; null when none waits. */
    internal suspend fun begin(): RunSlot? = lock.withLock {
        val key = set ?: return@withLock null
        if (running != null) return@withLock null
        val next = _state.value.items.values.filter { it.state == DownloadState.QUEUED }.minByOrNull { it.requestedAtMs }
            ?: return@withLock null
        put(next.copy(state = DownloadState.RUNNING, error = null))
        RunSlot(key, next.itemId, next.quality, File(key.dir(root), folderOf(next.itemId))).also { running = it }
    }

    /** Records what the server said about the job's title. */
    internal suspend fun described(slot: RunSlot, facts: ItemFacts) = lock.withLock {
        val item = itemOf(slot) ?: return@withLock
        put(
            item.copy(
                name = facts.name ?: item.name,
                itemType = facts.itemType ?: item.itemType,
                runtimeMs = facts.runtimeMs ?: item.runtimeMs,
                seriesName = facts.seriesName,
                seriesId = facts.seriesId,
                season = facts.season,
                episode = facts.episode,
                fileName = facts.fileName,
                bytesTotal = facts.sizeBytes,
            ),
        )
    }

    /** Shows the copy's progress; false once the job was paused, removed or its set closed, so the copy stops. */
    internal suspend fun progress(slot: RunSlot, done: Long, total: Long?): Boolean = lock.withLock {
        val item = itemOf(slot)?.takeIf { it.state == DownloadState.RUNNING } ?: return@withLock false
        _state.value = _state.value.copy(items = _state.value.items + (item.itemId to item.copy(bytesDone = done, bytesTotal = total)))
        true
    }

    internal suspend fun finish(slot: RunSlot, fileName: String, bytes: Long, subtitles: List<OfflineSubtitle>) = settle(slot) { item ->
        item.copy(state = DownloadState.COMPLETE, fileName = fileName, bytesDone = bytes, bytesTotal = bytes, subtitles = subtitles, error = null)
    }

    internal suspend fun fail(slot: RunSlot, reason: String) = settle(slot) { item ->
        item.copy(state = DownloadState.FAILED, error = reason)
    }

    /** The copy let go without an ending: a job still marked running waits again ([requeue]) or stays as it is. */
    internal suspend fun release(slot: RunSlot, requeue: Boolean) = settle(slot) { item ->
        if (requeue && item.state == DownloadState.RUNNING) item.copy(state = DownloadState.QUEUED) else item
    }

    /** How much more may be downloaded now. */
    internal suspend fun room(): Long = storage().remainingBytes

    /** How many jobs of the open set are still to finish. */
    internal fun unfinished(): Int =
        _state.value.items.values.count { it.state == DownloadState.QUEUED || it.state == DownloadState.RUNNING }

    /** The finished copy of [itemId] in the open set, when its file is on disk. */
    internal suspend fun localCopy(itemId: String): LocalCopy? = lock.withLock {
        val key = set ?: return@withLock null
        val item = _state.value.items[itemId]?.takeIf { it.state == DownloadState.COMPLETE } ?: return@withLock null
        val dir = File(key.dir(root), folderOf(itemId))
        val file = File(dir, item.fileName ?: return@withLock null).takeIf { it.isFile } ?: return@withLock null
        LocalCopy(item, file, item.subtitles.map { it to File(dir, it.fileName) }.filter { it.second.isFile })
    }

    /** Keeps an offline watch report until the server has it; a finishing one marks the title watched. */
    internal suspend fun record(report: PendingReport) = lock.withLock {
        set ?: return@withLock
        val items = _state.value.items
        val watched = items[report.itemId]?.takeIf { report.recorded.played }?.let { mapOf(it.itemId to it.copy(watched = true)) }
        _state.value = _state.value.copy(
            items = items + watched.orEmpty(),
            pendingReports = _state.value.pendingReports + (report.itemId to report),
        )
        save()
    }

    /** The server has [report]; a newer one recorded since stays owed. */
    internal suspend fun settled(report: PendingReport) = lock.withLock {
        if (_state.value.pendingReports[report.itemId] != report) return@withLock
        _state.value = _state.value.copy(pendingReports = _state.value.pendingReports - report.itemId)
        save()
    }

    /** The open set's server and member. */
    internal suspend fun openSet(): OfflineIdentity? = lock.withLock { set?.let { OfflineIdentity(it.serverId, it.userId) } }

    // ---- inside ----

    private fun itemOf(slot: RunSlot): OfflineDownload? = if (slot.key == set) _state.value.items[slot.itemId] else null

    private suspend fun settle(slot: RunSlot, change: (OfflineDownload) -> OfflineDownload) = lock.withLock {
        if (running == slot) running = null
        if (slot.key == set) {
            _state.value.items[slot.itemId]?.let { put(change(it)) }
        } else {
            // The set closed while copying: write the ending into its own catalog.
            read(slot.key)?.let { file ->
                write(slot.key, file.copy(items = file.items.map { if (it.itemId == slot.itemId) change(it) else it }))
            }
        }
        withContext(Dispatchers.IO) { orphans.removeAll { it.deleteRecursively() } }
    }

    /** Puts [item] into the open set and saves the catalog; called under the lock. */
    private suspend fun put(item: OfflineDownload) {
        _state.value = _state.value.copy(items = _state.value.items + (item.itemId to item))
        save()
    }

    private suspend fun drop(itemIds: List<String>) {
        val key = set ?: return
        if (itemIds.isEmpty()) return
        // The files go before the list is published, so a storage reading taken on the new list sees them gone.
        withContext(Dispatchers.IO) {
            for (id in itemIds) {
                val dir = File(key.dir(root), folderOf(id))
                if (running?.key == key && running?.itemId == id) orphans += dir else dir.deleteRecursively()
            }
        }
        _state.value = _state.value.copy(items = _state.value.items - itemIds.toSet())
        save()
    }

    private fun roomRefusal(settings: DownloadSettings, room: StorageReading): String? = when {
        settings.budgetBytes != null && room.usedBytes >= settings.budgetBytes ->
            "Your downloads have used their ${formatBytes(settings.budgetBytes)} budget. Remove some, or raise the budget in Settings."
        room.deviceFreeBytes <= room.reserveBytes ->
            "This computer is nearly full, and Calrolia always leaves ${formatBytes(room.reserveBytes)} free. Remove some downloads to make room."
        else -> null
    }

    private suspend fun save() {
        val key = set ?: return
        write(key, CatalogFile(key.serverId, key.userId, _state.value.items.values.toList(), _state.value.pendingReports.values.toList()))
    }

    private suspend fun read(key: SetKey): CatalogFile? = withContext(Dispatchers.IO) { readFile(File(key.dir(root), CATALOG)) }

    private suspend fun write(key: SetKey, file: CatalogFile) = withContext(Dispatchers.IO) {
        val dir = key.dir(root).apply { mkdirs() }
        val tmp = File(dir, "$CATALOG.tmp")
        tmp.writeText(JSON.encodeToString(CatalogFile.serializer(), file))
        try {
            Files.move(tmp.toPath(), File(dir, CATALOG).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), File(dir, CATALOG).toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun readFile(file: File): CatalogFile? =
        file.takeIf { it.isFile }?.let { runCatching { JSON.decodeFromString(CatalogFile.serializer(), it.readText()) }.getOrNull() }

    private fun setFolders(): List<File> =
        root.listFiles { f -> f.isDirectory }.orEmpty().flatMap { server -> server.listFiles { f -> f.isDirectory }.orEmpty().toList() }

    private fun sizeOf(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** One set's catalog on disk. */
    @Serializable
    private data class CatalogFile(
        val serverId: String,
        val userId: String,
        val items: List<OfflineDownload> = emptyList(),
        val reports: List<PendingReport> = emptyList(),
    )

    companion object {
        /** Space always left free on this computer: 10 GiB. */
        const val RESERVE_BYTES: Long = 10L * 1024 * 1024 * 1024

        internal const val NOT_ENTITLED =
            "Downloads need an active Calrolia plan on this computer. What you have already downloaded still plays."
        private const val CATALOG = "catalog.json"
        private val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        private fun folderOf(itemId: String): String = safeName(itemId)
    }
}

/** One server and member's set of downloads, in its own folder under the downloads root. */
internal data class SetKey(val serverId: String, val userId: String) {
    fun dir(root: File): File = File(File(root, safeName(serverId)), safeName(userId))

    companion object {
        fun of(identity: OfflineIdentity): SetKey? {
            val server = identity.serverId?.takeIf { it.isNotBlank() } ?: return null
            val user = identity.userId?.takeIf { it.isNotBlank() } ?: return null
            return SetKey(server.replace("-", "").lowercase(), user.replace("-", "").lowercase())
        }
    }
}

/** The job being copied: its set, title, quality and title folder. */
internal data class RunSlot(val key: SetKey, val itemId: String, val quality: DownloadQuality, val dir: File)

/** A finished copy on disk, with the subtitles kept beside it. */
internal data class LocalCopy(val item: OfflineDownload, val file: File, val subtitles: List<Pair<OfflineSubtitle, File>>)

/** A file or folder name safe on every system. */
internal fun safeName(text: String): String =
    text.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().trimEnd('.').take(80).ifEmpty { "_" }
