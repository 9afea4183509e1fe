package com.calrolia.tv.photos

/** One photo of a reel. */
data class PhotoItem(val id: String, val name: String)
