/*
 * Collects the distinct library ids from the catalog; if anything throws, it returns an empty set.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.MediaSourceBundle

suspend fun reachableLibraryIds(bundle: MediaSourceBundle): Set<String> =
    runCatching { bundle.catalog.libraries().map { it.id }.toSet() }.getOrDefault(emptySet())
