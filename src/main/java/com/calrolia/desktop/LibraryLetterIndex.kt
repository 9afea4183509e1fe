package com.calrolia.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort

/** Letter index for a library, following the category's current sort direction and filter. */
suspend fun libraryLetterIndex(
    catId: String,
    browseSorts: SnapshotStateMap<String, BrowseSort>,
    browseFilters: SnapshotStateMap<String, BrowseFilter>,
): Map<Char, Int> =
    deps.catalog.libraryLetterIndex(
        catId,
        descending = browseSorts[catId] == BrowseSort.NameDesc,
        filter = browseFilters[catId] ?: BrowseFilter.None,
    )
