package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.FunnelProbe

internal suspend fun RemoteEnableController.loadReachableLibraries(prefs: AppPrefs): Set<String> = prefs.reachableLibraries()

internal suspend fun RemoteEnableController.awaitNothing() = Unit

internal suspend fun RemoteEnableController.answersFor(indexUrl: String): Boolean = FunnelProbe.answers(indexUrl)

internal suspend fun RemoteEnableController.sightingAt(peerId: String): CompanionSighting = CompanionProbe.at(peerId)

// A stored preference that cannot be read counts as allowed.
internal suspend fun RemoteEnableController.remoteControlAllowedOrFailed(prefs: AppPrefs): Boolean =
    RemoteConfig.REMOTE_CONTROL_ALLOWED && runCatching { prefs.remoteControlAllowed() }.getOrDefault(true)

// Yields a null value when nothing is confirmed and no target ports are given.
internal suspend fun RemoteEnableController.tearDownFunnelCatching(confirmed: Boolean, targetPorts: Set<Int>?): Result<Unit?> = runCatching {
    if (confirmed) {
        prefs.savePendingFunnelPorts(emptySet())
        prefs.clearFunnelBasis()
    } else {
        targetPorts?.let { prefs.savePendingFunnelPorts(it) }
    }
}
