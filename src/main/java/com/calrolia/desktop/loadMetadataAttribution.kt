/*
 * Returns the catalog's metadata attribution from deps, or null if the catalog returns null.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.MetadataAttribution

internal suspend fun loadMetadataAttribution(): MetadataAttribution? =
    deps.catalog.metadataAttribution()
