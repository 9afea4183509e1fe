package com.calrolia.tv.model

/** One page of a browse list and the total the list holds. */
data class MediaPage(val items: List<MediaCard>, val total: Int)
