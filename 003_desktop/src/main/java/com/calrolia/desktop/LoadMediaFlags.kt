/*
 * Suspends while deps.catalog looks up the media flags for one id.
 */
package com.calrolia.desktop

suspend fun loadMediaFlags(id: String) = deps.catalog.mediaFlags(id)
