package com.calrolia.desktop.remote

import com.calrolia.desktop.deps

/** The desktop app's own services, for defaults that reach them without a constructor argument. */
internal object DesktopServices {
    /** Brings watch state up to date through the desktop's watch sync, waiting behind one already running. */
    suspend fun syncWatchState() {
        deps.watchSync.syncAwaitingTurn()
    }
}
