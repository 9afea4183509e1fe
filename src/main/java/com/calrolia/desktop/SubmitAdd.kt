package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow

/** Submit the accumulated add-member input. */
suspend fun submitAdd(flow: ProfileFlow) {
    // No input is passed; the flow works from state it already holds.
    flow.submitAdd()
}
