package com.calrolia.tv.sync

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The watch state both users agreed on after the last sync, for one server and one pair of users. */
@Serializable
data class WatchStateBaseline(
    val serverId: String? = null,
    val ownerUserId: String,
    val scopedUserId: String,
    /** Item id → played, as both sides held it. */
    val played: Map<String, Boolean> = emptyMap(),
)

/** Keeps the [WatchStateBaseline] in one JSON [file]; a missing or unreadable file is no baseline. */
class WatchStateBaselineStore(private val file: File) {
    private val lock = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load(): WatchStateBaseline? = lock.withLock {
        withContext(Dispatchers.IO) {
            runCatching { json.decodeFromString(WatchStateBaseline.serializer(), file.readText()) }.getOrNull()
        }
    }

    /** Writes beside the file first and moves it into place, so a failed write keeps the old baseline. */
    suspend fun save(baseline: WatchStateBaseline) = lock.withLock {
        withContext(Dispatchers.IO) {
            file.absoluteFile.parentFile?.mkdirs()
            val staging = File(file.absoluteFile.parentFile, file.name + ".tmp")
            staging.writeText(json.encodeToString(WatchStateBaseline.serializer(), baseline))
            Files.move(staging.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Forgets the baseline, so the next sync re-seeds. */
    suspend fun clear() = lock.withLock {
        withContext(Dispatchers.IO) { file.delete() }
        Unit
    }
}
