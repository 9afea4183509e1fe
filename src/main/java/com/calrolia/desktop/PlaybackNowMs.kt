/*
 * Returns the gateway's nowMs() value directly, without suspending or converting it.
 */
package com.calrolia.desktop

import com.calrolia.tv.offline.OfflineWatchGateway

fun playbackNowMs(gateway: OfflineWatchGateway): Long = gateway.nowMs()
