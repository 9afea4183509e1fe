package com.calrolia.desktop

/** Loads the per-letter counts of a library category for the letter navigator. */
private suspend fun loadLetterIndex(catId: String): Map<Char, Int> = deps.media.libraryLetterIndex(catId)
