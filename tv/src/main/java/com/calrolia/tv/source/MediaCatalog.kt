package com.calrolia.tv.source

import com.calrolia.tv.data.MetadataAttribution
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.model.MediaPage
import com.calrolia.tv.purchased.PurchasedImportOutcome

/** The signed-in user's libraries, titles and watch state on the server. */
interface MediaCatalog {
    suspend fun libraries(): List<Library>

    /** One page of library [catId] from [startIndex]. */
    suspend fun items(catId: String, startIndex: Int, sort: BrowseSort, filter: BrowseFilter): MediaPage

    /** One page of folder [drillId]; [kind] is the folder's kind when known. */
    suspend fun children(drillId: String, startIndex: Int, kind: String?): MediaPage

    /** Titles to continue, all at once. */
    suspend fun resumeItems(): List<MediaCard>

    /** The first list position of each initial letter under [descending] name order and [filter]. */
    suspend fun libraryLetterIndex(catId: String, descending: Boolean, filter: BrowseFilter): Map<Char, Int>

    suspend fun libraryGenres(catId: String): List<String>

    suspend fun mediaFlags(id: String): MediaFlags

    suspend fun metadataAttribution(): MetadataAttribution

    /** Sends a purchase list to the server; [apply] false asks for a dry run. */
    suspend fun importPurchasedCatalog(apply: Boolean, catalogJson: String): PurchasedImportOutcome

    /** The signed-in user's name; null when the server doesn't answer. */
    suspend fun currentUserName(): String?

    suspend fun itemDetail(itemId: String): MediaDetail

    /** Every child of a folder title, in play order. */
    suspend fun allChildren(itemId: String, itemType: String): List<MediaCard>

    suspend fun markWatched(itemId: String)

    suspend fun markUnwatched(itemId: String)

    suspend fun clearResume(itemId: String)

    suspend fun setResumePosition(itemId: String, positionMs: Long)

    /** Records that the title was just opened. */
    suspend fun stampLastOpened(itemId: String)
}
