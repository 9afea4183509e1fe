package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.remote.DesiredIngress

/**
 * Raise/clear the desired-ingress flag (delegated to [deps.remoteRequester]),
 * show the busy state meanwhile, then re-read the actuals via the refresh.
 * A failed request is swallowed; the refresh still runs.
 */
internal suspend fun requestRemoteLaunch(
    refreshRemoteHub: suspend () -> Unit,
    remoteHubBusy: MutableState<Boolean>,
    mode: DesiredIngress,
) {
    remoteHubBusy.value = true
    runCatching { deps.remoteRequester.request(mode) }
    refreshRemoteHub()
    // Cleared only after the refresh, so the hub never shows idle with the state from before the
    // request.
    remoteHubBusy.value = false
}
