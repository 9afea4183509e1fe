package com.calrolia.desktop.remote

import kotlinx.coroutines.CoroutineScope

/**
 * Converge every registered public port toward not-public, confirming each successfully
 * retracted port. With no registered ports the default Funnel is disabled instead.
 * Any failure counts as not down.
 */
internal suspend fun CoroutineScope.funnelDown(
    ports: Set<Int>,
    controller: RemoteEnableController,
): Boolean = runCatching {
    if (ports.isEmpty()) {
        controller.tailscale.disableFunnel()
    } else {
        // Map before all() so every port gets a disable attempt and its confirmation, even after
        // an earlier port stays up.
        ports.map { port ->
            controller.tailscale.disableFunnel(port).also { down ->
                if (down) controller.funnelPorts.confirmedDown(port)
            }
        }.all { it }
    }
}.getOrDefault(false)
