package com.calrolia.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort

/**
 * Loads a browse page: folder children when drilled in, the resume list for the
 * "__resume__" category, otherwise the category's items with its sort and filter.
 */
suspend fun browseItems(
    catId: String,
    drillId: String?,
    startIndex: Int,
    browseDrill: List<FolderEntry>,
    browseSorts: SnapshotStateMap<String, BrowseSort>,
    browseFilters: SnapshotStateMap<String, BrowseFilter>,
): com.calrolia.tv.model.MediaPage =
    if (drillId != null) {
        // The kind comes from the last drill entry with this id, or null if none matches.
        deps.catalog.children(drillId, startIndex, kind = browseDrill.lastOrNull { it.id == drillId }?.kind)
    } else if (catId == "__resume__") {
        // The resume list comes back whole, so startIndex is ignored and the total is its size.
        val all = deps.catalog.resumeItems()
        com.calrolia.tv.model.MediaPage(all, all.size)
    } else {
        // A category with no stored choice falls back to name ascending with no filter.
        val sort = browseSorts[catId] ?: BrowseSort.NameAsc
        val filter = browseFilters[catId] ?: BrowseFilter.None
        deps.catalog.items(catId, startIndex, sort = sort, filter = filter)
    }
