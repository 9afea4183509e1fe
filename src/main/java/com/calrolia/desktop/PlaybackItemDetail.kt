/*
 * Fetches an item's detail by id from the catalog; the result may be null.
 */
package com.calrolia.desktop

import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.source.MediaCatalog

suspend fun playbackItemDetail(catalog: MediaCatalog, id: String): MediaDetail? = catalog.itemDetail(id)
