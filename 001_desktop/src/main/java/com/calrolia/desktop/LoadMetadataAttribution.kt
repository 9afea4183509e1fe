/*
 * Refreshes a profile flow best-effort; failures from the catalog call, by contrast, reach the
 * caller.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.MetadataAttribution

/**
 * Suspends while the shared catalog dependency produces the attribution.
 */
private suspend fun loadMetadataAttribution(): MetadataAttribution = deps.catalog.metadataAttribution()
