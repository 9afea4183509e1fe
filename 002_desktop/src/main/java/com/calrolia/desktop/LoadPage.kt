/*
 * Fetches one media page, and a non-null drillId takes precedence over the category id.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.MediaPage

private suspend fun loadPage(catId: String, drillId: String?, startIndex: Int): MediaPage = if (drillId != null) {
    deps.media.children(drillId, startIndex)
} else if (catId == "__resume__") {
    // The resume list comes back whole in one page, ignoring startIndex.
    val resume = deps.media.resumeItems(); MediaPage(resume, resume.size)
} else {
    deps.media.items(catId, startIndex)
}
