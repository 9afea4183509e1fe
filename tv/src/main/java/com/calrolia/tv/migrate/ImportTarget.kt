package com.calrolia.tv.migrate

/** The server being moved to. */
interface ImportTarget {
    /** The folders its libraries already cover. */
    suspend fun coveredFolders(): Set<String>

    /** Adds [library] as a library of its own and starts a scan; throws with a readable message when it can't. */
    suspend fun addLibrary(library: ImportLibrary)

    /** Marks what it holds of [titles] as played; the number of titles it matched. */
    suspend fun markWatched(titles: List<WatchedTitle>): Int
}
