package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow

/** Feed one secret string into the profile flow. */
suspend fun submitSecret(flow: ProfileFlow, secret: String) {
    // The secret is forwarded unchanged, with no trimming or empty check here.
    flow.submit(secret)
}
