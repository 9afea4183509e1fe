package com.calrolia.desktop

/// The genres of the given library category, fetched from the catalog.
class LibraryGenresFunction {
    /**
     * catId is passed through as is, with no caching or filtering here.
     */
    suspend operator fun invoke(catId: String): List<String> = deps.catalog.libraryGenres(catId)
}
