package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow

/** Submits the typed secret to the profile flow. */
internal suspend fun submitSecret(flow: ProfileFlow, secret: String) {
    // The secret goes through unchanged, with no trimming or empty check here.
    flow.submit(secret)
}
