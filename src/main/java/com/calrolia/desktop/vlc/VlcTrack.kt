/*
 * Pairs a track's numeric id with its display name.
 */
package com.calrolia.desktop.vlc

data class VlcTrack(
    val id: Int,
    val name: String,
)
