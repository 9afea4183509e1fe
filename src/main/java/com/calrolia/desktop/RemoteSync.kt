/*
 * Suspends until syncAwaitingTurn returns; any exception it throws reaches the caller.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.RemoteWatchSync

internal suspend fun remoteSync(watchSync: RemoteWatchSync) {
    watchSync.syncAwaitingTurn()
}
