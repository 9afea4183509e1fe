package com.calrolia.desktop.companion.bringup

/**
 * A [MediaFolder] already covered by an existing library, with the name
 * of that library.
 */
data class CoveredFolder(val folder: MediaFolder, val existingName: String)
