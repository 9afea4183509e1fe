/*
 * Passes through the HTTP latest-versions fetch and returns its result, including null, unchanged.
 */
package com.calrolia.desktop

import com.calrolia.tv.library.admin.HttpLatestVersions
import com.calrolia.tv.library.admin.LatestVersions

internal suspend fun fetchLatestVersions(latestVersions: HttpLatestVersions): LatestVersions? =
    latestVersions.fetch()
