package com.calrolia.tv.photos

import com.calrolia.tv.library.FolderEntry

/** The photos of a browse wall, for the photo viewer. */
object PhotoReel {
    /** The wall's photos in wall order; folders and other titles are left out. */
    fun of(wall: List<FolderEntry>): List<PhotoItem> =
        wall.filter { it.kind.equals(PHOTO, ignoreCase = true) }.map { PhotoItem(it.id, it.name) }

    /** Where [pressedId] stands in [reel]; the first photo when it is not there. */
    fun startIndexOf(reel: List<PhotoItem>, pressedId: String): Int = reel.indexOfFirst { it.id == pressedId }.coerceAtLeast(0)

    private const val PHOTO = "Photo"
}
