package com.calrolia.tv.library.admin

/** The newest published version of each component, keyed by component name (e.g. `windows`, `jellyfin`). */
data class LatestVersions(val versions: Map<String, String>)
