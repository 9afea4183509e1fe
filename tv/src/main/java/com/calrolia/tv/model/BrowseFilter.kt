package com.calrolia.tv.model

/** What a library's browse list is narrowed to. */
sealed interface BrowseFilter {
    /** Everything: no stored filter. */
    data object None : BrowseFilter

    data object Unwatched : BrowseFilter

    data class Genre(val name: String) : BrowseFilter
}
