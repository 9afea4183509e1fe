package com.calrolia.desktop

import com.calrolia.tv.data.AppPrefs

/**
 * Second device-id lookup via [AppPrefs], identical to [DeviceIdLookup].
 */
internal class DeviceIdSecondLookup(private val prefs: AppPrefs) {
    /**
     * Makes the same call as DeviceIdLookup, so both always return the same value.
     */
    suspend operator fun invoke(): String = prefs.deviceId()
}
