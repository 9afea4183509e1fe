package com.calrolia.tv.offline

import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Runs the download queue one title at a time: copies each waiting job into its title folder, resuming a
 * copy of the server's own file where it stopped, then keeps its text subtitles beside it as SRT. Work
 * starts on [wake] and pauses while downloads are not allowed (no active plan).
 */
class DownloadCoordinator(
    private val downloads: DownloadManager,
    private val source: DownloadSource,
    private val scope: CoroutineScope,
) {
    private val wakeups = Channel<Unit>(Channel.CONFLATED)

    @Volatile
    private var transfer: Job? = null

    @Volatile
    private var holding = false

    init {
        scope.launch { for (ignored in wakeups) drain() }
        // Titles left waiting by an earlier run, or by another set's catalog, start without a request.
        scope.launch {
            downloads.state.map { s -> s.items.values.any { it.state == DownloadState.QUEUED } }
                .distinctUntilChanged()
                .collect { waiting -> if (waiting && !holding) wakeups.trySend(Unit) }
        }
    }

    /** Starts work on whatever waits; a wake while busy is taken up once the current title ends. */
    fun wake() {
        holding = false
        wakeups.trySend(Unit)
    }

    /**
     * Brings the queue to rest before the app goes: the running copy stops and waits again, so the next start
     * goes on from there. Blocks the calling thread until it has; returns how many titles are still to download.
     */
    fun settleUp(): Int = runBlocking {
        holding = true
        transfer?.cancelAndJoin()
        downloads.unfinished()
    }

    private suspend fun drain() {
        while (!holding && downloads.mayDownload()) {
            val slot = downloads.begin() ?: break
            val job = scope.launch(Dispatchers.IO) { copy(slot) }
            transfer = job
            job.join()
            transfer = null
        }
        downloads.applyRetention()
    }

    private suspend fun copy(slot: RunSlot) {
        try {
            val facts = source.describe(slot.itemId, slot.quality)
            downloads.described(slot, facts)
            slot.dir.mkdirs()
            val target = File(slot.dir, facts.fileName)
            val part = File(slot.dir, facts.fileName + ".part")
            if (!facts.resumable) part.delete()
            var done = if (part.isFile) part.length() else 0L
            if (facts.sizeBytes != null && facts.sizeBytes - done > downloads.room()) {
                downloads.fail(slot, "There isn't room for it within your download budget and the space Calrolia keeps free.")
                return
            }
            source.open(slot.itemId, slot.quality, facts, done).use { response ->
                // A server that ignores the range sends the whole file again.
                val append = done > 0 && response.code == 206
                if (!append) done = 0
                val total = facts.sizeBytes ?: response.body.contentLength().takeIf { it >= 0 }?.plus(done)
                val call = CoroutineScope(currentCoroutineContext()).launch(start = CoroutineStart.UNDISPATCHED) {
                    try { awaitCancellation() } finally { response.close() }
                }
                try {
                    FileOutputStream(part, append).use { out ->
                        val input = response.body.byteStream()
                        val buffer = ByteArray(BUFFER)
                        var shownAt = 0L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            val now = System.currentTimeMillis()
                            if (now - shownAt >= PROGRESS_EVERY_MS) {
                                shownAt = now
                                if (!downloads.progress(slot, done, total)) {
                                    downloads.release(slot, requeue = false)
                                    return
                                }
                            }
                        }
                    }
                } finally {
                    call.cancel()
                }
                if (total != null && done < total) throw java.io.IOException("The connection ended before the whole title arrived.")
            }
            target.delete()
            if (!part.renameTo(target)) throw java.io.IOException("Calrolia couldn't finish the file in ${slot.dir}.")
            val subtitles = facts.subtitles.mapNotNull { sub ->
                val name = safeName("${target.nameWithoutExtension}.${sub.index}") + ".srt"
                runCatching { source.saveSubtitle(slot.itemId, facts, sub, File(slot.dir, name)) }
                    .getOrNull()?.let { OfflineSubtitle(sub.index, sub.label, sub.isForced, name) }
            }
            downloads.finish(slot, target.name, target.length(), subtitles)
        } catch (e: Exception) {
            // A stop closes the connection under the copy, so a failed read may be the stop itself.
            if (e is CancellationException || !currentCoroutineContext().isActive) {
                withContext(NonCancellable) { downloads.release(slot, requeue = true) }
                throw e
            }
            downloads.fail(slot, reasonOf(e))
        }
    }

    private fun reasonOf(e: Exception): String = when {
        e is DownloadRefused && (e.status == 401 || e.status == 403) -> "Your server refused the download. Sign in again and retry."
        e is DownloadRefused && e.status == 404 -> "That title is no longer on your server."
        e is DownloadRefused -> "Your server couldn't send the title (it answered ${e.status})."
        e is java.io.IOException -> "The connection to your server dropped. Retry to go on from where it stopped."
        else -> "Something went wrong downloading it. Retry to try again."
    }

    private companion object {
        const val BUFFER = 64 * 1024
        const val PROGRESS_EVERY_MS = 500L
    }
}
