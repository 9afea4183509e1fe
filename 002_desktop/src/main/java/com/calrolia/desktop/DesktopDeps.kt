package com.calrolia.desktop

import com.calrolia.desktop.remote.AutoEnableController
import com.calrolia.desktop.remote.DesktopTransportMonitor
import com.calrolia.desktop.remote.HubDetector
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteJoinController
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.MediaRepository
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.setup.SetupController
import com.calrolia.tv.sync.WatchStateSyncEngine

// Hand-wired collaborators for the desktop shell, passed in as plain constructor parameters.
private class DesktopDeps(
    val media: MediaRepository,
    val playback: PlaybackRepository,
    val setup: SetupController,
    val remote: RemoteEnableController,
    val prefs: AppPrefs,
    val guard: EntitlementGuard,
    val accounts: AccountStore,
    val control: ControlPlaneClient,
    val transport: DesktopTransportMonitor,
    val join: RemoteJoinController,
    val autoEnable: AutoEnableController,
    val hub: HubDetector,
    val watchSync: WatchStateSyncEngine,
)
