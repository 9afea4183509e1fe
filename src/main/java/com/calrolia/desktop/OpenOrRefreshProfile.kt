package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow

/**
 * Opens the profile flow on the owner's behalf, or refreshes it otherwise.
 * Failures from either call are swallowed.
 */
internal suspend fun openOrRefreshProfile(forOwner: Boolean, flow: ProfileFlow) {
    // Either call may throw; runCatching drops the failure, so callers continue.
    if (forOwner) runCatching { flow.openOnOwner() } else runCatching { flow.refresh() }
}
