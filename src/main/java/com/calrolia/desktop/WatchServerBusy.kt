package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.player.ServerBusy
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Once a second, mirrors whether the engine reports an error (`error != null`) into
 * [engineFailed] and, as long as no refusal has been recorded yet, picks up the proxy's
 * server-busy refusal.
 */
suspend fun CoroutineScope.watchServerBusy(
    playerState: CalroliaVideoPlayerState,
    proxyHandle: AtomicReference<LoopbackStreamProxy?>,
    engineFailed: MutableState<Boolean>,
    serverBusy: MutableState<ServerBusy.Refusal?>,
) {
    // The delay comes first, so the first check happens one second after start.
    while (isActive) {
        delay(1000L)
        // This is rewritten on every tick, so it turns false again once the engine's error clears.
        setEngineFailed(engineFailed, playerState.error != null)
        // Once a refusal is recorded it is kept; a later null from the proxy never clears it.
        if (getServerBusy(serverBusy) == null) {
            setServerBusy(serverBusy, proxyHandle.get()?.serverBusy)
        }
    }
}
