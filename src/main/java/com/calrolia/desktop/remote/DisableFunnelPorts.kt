package com.calrolia.desktop.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disable Funnel for a caller-captured set of ports. Empty means **disable all**.
 * Any failure yields false.
 */
internal suspend fun RemoteEnableController.disableFunnelPorts(ports: Set<Int>): Boolean =
    withContext(Dispatchers.IO) {
        runCatching {
            // An empty set calls the no-argument disable. Otherwise map tries every port before
            // all checks, so one false doesn't skip the rest.
            if (ports.isEmpty()) tailscale.disableFunnel()
            else ports.map { tailscale.disableFunnel(it) }.all { it }
        }.getOrDefault(false)
    }
