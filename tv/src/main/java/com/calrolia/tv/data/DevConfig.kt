package com.calrolia.tv.data

/** Build facts shared by every client surface. */
object DevConfig {
    /** Version reported to servers and in the user agent; a run from source has no packaged version. */
    fun clientVersion(appVersion: String?): String = appVersion?.trim()?.takeIf { it.isNotEmpty() } ?: "0.0.0-dev"
}
