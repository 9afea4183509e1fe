package com.calrolia.desktop

import com.calrolia.tv.model.MediaFlags

/** Loads the media flags for an item from the catalog. */
suspend fun loadMediaFlags(id: String): MediaFlags = deps.catalog.mediaFlags(id)
