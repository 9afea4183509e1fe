package com.calrolia.desktop

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.offline.OfflineIdentity

/** Assembles the offline identity from the saved server id and the stored connection's user id. */
internal class OfflineIdentityLoader(private val prefs: AppPrefs) {
    /**
     * userId is null when no connection is stored, while serverId is read separately from it.
     */
    suspend operator fun invoke(): OfflineIdentity = OfflineIdentity(
        serverId = prefs.serverId(),
        userId = prefs.connection()?.userId,
    )
}
