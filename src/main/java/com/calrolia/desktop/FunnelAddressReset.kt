/*
 * Calls reset() on the Jellyfin client provider and suspends until it returns.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.jellyfin.JellyfinClientProvider

suspend fun funnelAddressReset(provider: JellyfinClientProvider) {
    provider.reset()
}
