package com.calrolia.desktop

import com.calrolia.tv.model.BrowseSort

/** Persists one per-category sort pick. Errors propagate, as in [saveVolumeNormalization]. */
private suspend fun saveLibrarySort(catId: String, newSort: BrowseSort) {
    // catId and newSort pass through unchecked, and any thrown error reaches the caller.
    deps.prefs.saveLibrarySort(catId, newSort)
}
