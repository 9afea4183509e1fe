package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.calrolia.tv.player.ServerBusy
import com.calrolia.tv.player.ServerBusyWait
import kotlinx.coroutines.delay

/**
 * Waits out a server-busy refusal on the shared [ServerBusyWait] schedule: sleeps in 500 ms
 * steps, counting from zero and publishing the waited time through [writeBusyWaitedMs], until
 * [ServerBusyWait.mayRetry] allows a retry for [busy]. A null [busy] is a no-op.
 */
@Composable
fun NextUpBusyRetry(busy: ServerBusy.Refusal?, busyWaitedMs: MutableState<Long>) {
    LaunchedEffect(busy) {
        // The effect is keyed on busy, so a new refusal restarts the wait from zero.
        val refusal = busy ?: return@LaunchedEffect
        var waited = 0L
        while (true) {
            // mayRetry is checked before the first sleep, so a refusal that may already retry
            // never waits. Published values are always multiples of 500.
            if (ServerBusyWait.mayRetry(refusal, waited)) break
            delay(500)
            waited += 500
            setBusyWaitedMs(busyWaitedMs, waited)
        }
    }
}
