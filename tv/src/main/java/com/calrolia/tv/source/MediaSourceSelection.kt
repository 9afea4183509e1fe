package com.calrolia.tv.source

import com.calrolia.tv.data.AppPrefs

/** Which kind of source the app runs against. */
object MediaSourceSelection {
    @Volatile
    var kind: BackendKind = BackendKind.JELLYFIN
        private set

    /** Sets [kind] from the stored connection, else from the paired home server, and returns it. */
    suspend fun seedFrom(prefs: AppPrefs): BackendKind {
        kind = prefs.connection()?.backendKind ?: prefs.remoteServerKind() ?: BackendKind.JELLYFIN
        return kind
    }
}
