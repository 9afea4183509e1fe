package com.calrolia.desktop

/** Flags for a media item, from the media repository. */
private suspend fun loadMediaFlags(mediaId: String) = deps.media.mediaFlags(mediaId)
