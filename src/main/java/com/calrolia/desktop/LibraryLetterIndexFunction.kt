package com.calrolia.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort

/// The A–Z jump letters for the category under the current sort + filter.
/// Reads `browseSorts`, `browseFilters` and `deps.catalog`.
class LibraryLetterIndexFunction(
    private val browseSorts: SnapshotStateMap<String, BrowseSort>,
    private val browseFilters: SnapshotStateMap<String, BrowseFilter>,
) {
    suspend operator fun invoke(catId: String): Map<Char, Int> {
        // Only NameDesc sorts descending. Any other sort, or no entry for catId, reads ascending.
        val sortDesc = browseSorts[catId] == BrowseSort.NameDesc
        // A category with no stored filter is indexed unfiltered.
        val filter = browseFilters[catId] ?: BrowseFilter.None
        return deps.catalog.libraryLetterIndex(catId, sortDesc, filter)
    }
}
