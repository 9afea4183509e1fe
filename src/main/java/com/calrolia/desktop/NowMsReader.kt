package com.calrolia.desktop

import com.calrolia.tv.offline.OfflineWatchGateway

/** Reads the offline gateway's current time in milliseconds. */
internal class NowMsReader(private val gateway: OfflineWatchGateway) {
    /**
     * The time comes from the gateway rather than the system clock.
     */
    operator fun invoke(): Long = gateway.nowMs()
}
