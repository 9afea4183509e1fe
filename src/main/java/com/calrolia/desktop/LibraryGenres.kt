/*
 * Suspends while deps.catalog returns the genre names for one category id.
 */
package com.calrolia.desktop

suspend fun libraryGenres(catId: String): List<String> = deps.catalog.libraryGenres(catId)
