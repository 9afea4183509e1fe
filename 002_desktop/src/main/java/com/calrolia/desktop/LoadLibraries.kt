package com.calrolia.desktop

import com.calrolia.tv.model.Library

/** Loads the server's libraries from the media repository. */
internal suspend fun loadLibraries(): List<Library> = getDeps().media.libraries()
