package com.calrolia.tv.migrate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Where the migration stands. */
sealed interface MigrationStep {
    /** Asking for the old server's address and token; [error] says why the last read failed. */
    data class Connect(val error: String? = null) : MigrationStep

    data object Reading : MigrationStep

    /** What would move: the libraries still to add, those already covered, and the watched titles. */
    data class Review(val snapshot: ImportSnapshot, val toAdd: List<ImportLibrary>, val covered: List<ImportLibrary>) : MigrationStep

    data object Importing : MigrationStep

    /** What moved: libraries added, libraries that failed with why, and how many watched titles matched. */
    data class Done(val added: List<String>, val failed: List<String>, val matched: Int, val watched: Int) : MigrationStep
}

/**
 * Moves libraries and watch history from another server (Plex) to this one, step by step. It owns its work,
 * so the migration keeps going while the screen recomposes; [back] walks the steps backwards.
 */
class MigrationController(
    importConnectors: List<ImportConnector>,
    private val importTarget: ImportTarget,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val connector = importConnectors.firstOrNull { it.name == "Plex" } ?: importConnectors.firstOrNull()
    private var job: Job? = null

    var step: MigrationStep by mutableStateOf(MigrationStep.Connect())
        private set
    var address: String by mutableStateOf("")
    var token: String by mutableStateOf("")

    /** The name of the server being left. */
    val sourceName: String get() = connector?.name ?: "Plex"

    /** Reads the old server and compares its libraries with the ones this server already has. */
    fun read() {
        val from = connector ?: run {
            step = MigrationStep.Connect("Moving from $sourceName is not available in this version of Calrolia.")
            return
        }
        if (address.isBlank() || token.isBlank()) {
            step = MigrationStep.Connect("Enter your $sourceName server's address and its token.")
            return
        }
        step = MigrationStep.Reading
        job = scope.launch {
            step = try {
                val snapshot = from.read(address, token)
                val covered = importTarget.coveredFolders()
                val (have, add) = snapshot.libraries.partition { lib -> lib.folders.isNotEmpty() && lib.folders.all { it.trimEnd('/', '\\') in covered } }
                MigrationStep.Review(snapshot, add, have)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                MigrationStep.Connect(e.message ?: "Calrolia could not read your $sourceName server.")
            }
        }
    }

    /** Adds the missing libraries, then carries the watched titles over. */
    fun migrate() {
        val review = step as? MigrationStep.Review ?: return
        step = MigrationStep.Importing
        job = scope.launch {
            val added = mutableListOf<String>()
            val failed = mutableListOf<String>()
            for (library in review.toAdd) {
                try {
                    importTarget.addLibrary(library)
                    added += library.name
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    failed += "${library.name}: ${e.message ?: "the server refused it"}"
                }
            }
            val matched = runCatching { importTarget.markWatched(review.snapshot.watched) }.getOrElse {
                failed += "Watch history: ${it.message ?: "the server refused it"}"
                0
            }
            step = MigrationStep.Done(added, failed, matched, review.snapshot.watched.size)
        }
    }

    /** Back on the detour: true when a step was walked back, false when the detour should close. */
    fun back(): Boolean = when (step) {
        is MigrationStep.Connect, is MigrationStep.Done -> false
        MigrationStep.Importing -> true
        MigrationStep.Reading, is MigrationStep.Review -> {
            job?.cancel()
            step = MigrationStep.Connect()
            true
        }
    }
}
