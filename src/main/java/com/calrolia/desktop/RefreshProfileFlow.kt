package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow

private suspend fun refreshProfileFlow(flow: ProfileFlow) {
    // Any exception from refresh is caught and dropped, so callers never see a failure.
    runCatching { flow.refresh() }
}
