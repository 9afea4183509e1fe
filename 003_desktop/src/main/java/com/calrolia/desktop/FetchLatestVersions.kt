package com.calrolia.desktop

import com.calrolia.tv.library.admin.HttpLatestVersions
import com.calrolia.tv.library.admin.LatestVersions

/** Fetches the latest known versions. */
internal suspend fun fetchLatestVersions(
    latestVersions: HttpLatestVersions,
): LatestVersions? = latestVersions.fetch()
