/*
 * Polls once per second while the coroutine is active, mirroring the player's error into the
 * engine-failed flag and copying the proxy's server-busy refusal.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.player.ServerBusy
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.monitorEngineState(
    playerState: CalroliaVideoPlayerState,
    proxyHandle: AtomicReference<LoopbackStreamProxy?>,
    engineFailedState: MutableState<Boolean>,
    serverBusyState: MutableState<ServerBusy.Refusal?>,
) {
    while (isActive) {
        delay(1_000)
        setEngineFailed(engineFailedState, playerState.error != null)
        // The refusal is latched: once set, this loop never overwrites it, and a missing proxy
        // keeps it null.
        if (getServerBusy(serverBusyState) == null) setServerBusy(serverBusyState, proxyHandle.get()?.serverBusy)
    }
}
