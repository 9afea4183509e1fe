/*
 * Exposes the injected refresher's refresh as a suspending invokable object, returning whatever
 * refresh returns.
 */
package com.calrolia.desktop

import com.calrolia.tv.remote.FunnelAddressRefresher

/**
 * Re-resolves the funnel address.
 */
internal class FunnelAddressRefresh(private val funnelAddress: FunnelAddressRefresher) {
    suspend operator fun invoke() = funnelAddress.refresh()
}
