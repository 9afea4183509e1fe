package com.calrolia.desktop

import com.calrolia.tv.data.AppPrefs

/**
 * Reads the client's device id via [AppPrefs].
 */
internal class DeviceIdLookup(private val prefs: AppPrefs) {
    /**
     * Each call reads from prefs again, and nothing is cached here.
     */
    suspend operator fun invoke(): String = prefs.deviceId()
}
