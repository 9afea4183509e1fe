package com.calrolia.tv.migrate

import com.calrolia.tv.setup.LibraryTyping

/** One library of the server being left: its name, kind and folders as that server sees them. */
data class ImportLibrary(val name: String, val kind: LibraryTyping.LibraryKind, val folders: List<String>)

/**
 * One watched title: a film, or an episode when [season] and [episode] are set (then [title] is the show).
 * [providerIds] are keyed by provider name (`imdb`, `tmdb`, `tvdb`) as both servers record them.
 */
data class WatchedTitle(
    val title: String,
    val year: Int?,
    val season: Int? = null,
    val episode: Int? = null,
    val providerIds: Map<String, String> = emptyMap(),
)

/** What was read from the server being left. */
data class ImportSnapshot(val serverName: String, val libraries: List<ImportLibrary>, val watched: List<WatchedTitle>)

/** A server Calrolia can migrate from. */
interface ImportConnector {
    /** The server software's name, as a person knows it ("Plex"). */
    val name: String

    /** Reads the libraries and watch history at [address] with [token]; throws with a readable message when it can't. */
    suspend fun read(address: String, token: String): ImportSnapshot
}
