/*
 * Chooses the catalog query for a browse page: a drilled folder's children come first, then the
 * "__resume__" list, otherwise category items with stored sort and filter.
 */
package com.calrolia.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.MediaPage

suspend fun loadBrowsePage(
    catId: String,
    drillId: String?,
    startIndex: Int,
    browseDrill: List<FolderEntry>,
    browseSorts: SnapshotStateMap<String, BrowseSort>,
    browseFilters: SnapshotStateMap<String, BrowseFilter>,
): MediaPage = if (drillId != null) {
    // If the id appears twice, the last entry's kind is used; no match passes null.
    val kind = browseDrill.lastOrNull { it.id == drillId }?.kind
    deps.catalog.children(drillId, startIndex, kind = kind)
} else if (catId == "__resume__") {
    val items = deps.catalog.resumeItems()
    // The resume branch ignores startIndex and reports the list size as the count.
    MediaPage(items, items.size)
} else {
    deps.catalog.items(
        catId,
        startIndex,
        sort = browseSorts[catId] ?: BrowseSort.NameAsc,
        filter = browseFilters[catId] ?: BrowseFilter.None,
    )
}
