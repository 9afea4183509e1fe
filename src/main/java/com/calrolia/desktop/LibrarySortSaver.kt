package com.calrolia.desktop

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.model.BrowseSort

/** Persist the chosen sort for a category id via [AppPrefs]. */
internal class LibrarySortSaver(
    private val catId: String,
    private val newSort: BrowseSort,
) {
    /**
     * The category and sort are fixed at construction, so every call saves that same pair.
     */
    suspend operator fun invoke() {
        deps.prefs.saveLibrarySort(catId, newSort)
    }
}
