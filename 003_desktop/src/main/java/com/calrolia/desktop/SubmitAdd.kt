package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow

/** Confirms adding a member through the profile flow. */
internal suspend fun submitAdd(flow: ProfileFlow) {
    // Unlike openOrRefreshProfile, failures here are not caught and reach the caller.
    flow.submitAdd()
}
