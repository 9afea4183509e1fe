/*
 * Defines the closed set of desktop screens: argument-free screens are singleton objects, and
 * screens needing input are data classes that compare equal when their arguments match, so an
 * exhaustive `when` over Nav can handle every destination.
 */
package com.calrolia.desktop

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.photos.PhotoItem

/**
 * Navigation destinations of the desktop app.
 */
sealed interface Nav {
    data object Home : Nav
    data object Browse : Nav
    data object Settings : Nav
    data object Licenses : Nav
    data object HouseholdMembers : Nav
    data object Profiles : Nav

    data object ImportPurchases : Nav

    data object Downloads : Nav
    data class Detail(val id: String) : Nav
    /** Comic reader. */
    data class Reader(
        val ref: ComicRef,
        val label: String,
        /** Page to open at, if any. */
        val startPageIndex: Int?,
    ) : Nav
    /** Photo-reel viewer. */
    data class Photos(
        val reel: List<PhotoItem>,
        val startIndex: Int,
    ) : Nav
    /**
     * Omitting the position starts playback at 0 ms.
     */
    data class Player(val id: String, val startPositionMs: Long = 0L) : Nav
    data object NowPlaying : Nav
}
