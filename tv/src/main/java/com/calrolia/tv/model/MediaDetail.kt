package com.calrolia.tv.model

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.purchased.PurchasedTitle

/** One title's detail page. */
data class MediaDetail(
    val id: String,
    val name: String,
    /** The server's item type, e.g. "Movie", "Series", "Episode", "Audio", "AudioBook", "Book". */
    val itemType: String,
    val isFolder: Boolean,
    /** The title as shown in headings: "Series · S1E2 · Episode" for episodes, else the name. */
    val displayLabel: String,
    val overview: String?,
    val year: Int?,
    val genres: List<String>,
    val runtimeMs: Long,
    val resumePositionMs: Long,
    val played: Boolean,
    val imageUrl: String?,
    val backdropUrl: String?,
    /** Set for books the reader can open. */
    val comic: ComicRef?,
    /** Set for a purchased title that plays in its store. */
    val purchased: PurchasedTitle? = null,
)
