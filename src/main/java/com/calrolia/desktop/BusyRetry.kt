package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.tv.player.ServerBusy
import com.calrolia.tv.player.ServerBusyWait

import kotlinx.coroutines.delay

// Waits in 500 ms steps until the busy policy allows a retry, publishing the
// time waited so far to the caption state.
internal suspend fun waitForBusyRetry(busy: ServerBusy.Refusal?, waitedMs: MutableState<Long>) {
    // Without a refusal there is no wait, and the caption state stays untouched.
    if (busy == null) return
    var waited = 0L
    while (!ServerBusyWait.mayRetry(busy, waited)) {
        delay(500)
        waited += 500
        waitedMs.value = waited
    }
}
