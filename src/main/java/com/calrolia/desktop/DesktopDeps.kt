package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsState
import com.calrolia.desktop.purchased.PurchasedCatalogServer
import com.calrolia.desktop.remote.AutoEnableController
import com.calrolia.desktop.remote.DesktopTransportMonitor
import com.calrolia.desktop.remote.HubDetector
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteJoinController
import com.calrolia.desktop.rescue.ServerRescueController
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.members.MemberSession
import com.calrolia.tv.migrate.ImportConnector
import com.calrolia.tv.migrate.ImportTarget
import com.calrolia.tv.offline.DownloadCoordinator
import com.calrolia.tv.offline.DownloadManager
import com.calrolia.tv.offline.OfflineWatchSync
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.remote.RemoteDesiredRequester
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.MediaSessionProvider
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.MediaSourceFactory
import com.calrolia.tv.source.RemoteWatchSync
import com.calrolia.tv.source.jellyfin.AccountPasswordController
import com.calrolia.tv.source.jellyfin.HouseholdMembersController
import com.calrolia.tv.source.jellyfin.MemberSwitchController
import com.calrolia.tv.source.jellyfin.SegmentConcierge
import com.calrolia.tv.source.jellyfin.ServerPluginConcierges
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.SubtitleConcierge
import com.calrolia.tv.trakt.TraktGraph
import java.io.File

/** Everything the shell composes at startup, grouped so signatures stay readable. */
internal class DesktopDeps(
    val playback: PlaybackRepository,
    val catalog: MediaCatalog,
    val source: MediaSourceBundle,
    val factory: MediaSourceFactory,
    val setup: SetupController,
    val remote: RemoteEnableController,
    val remoteRequester: RemoteDesiredRequester,
    val prefs: AppPrefs,
    val importConnectors: List<ImportConnector>,
    val importTarget: ImportTarget,
    val guard: EntitlementGuard,
    val accounts: AccountStore,
    val control: ControlPlaneClient,
    val transport: DesktopTransportMonitor,
    val classifier: TransportClassifier,
    val join: RemoteJoinController,
    val autoEnable: AutoEnableController,
    val hub: HubDetector,
    val rescue: ServerRescueController,
    val watchSync: RemoteWatchSync,
    /** Server capability plugin drivers; may be absent. */
    val serverPlugins: ServerPluginConcierges?,
    /** The music layer; may be absent. */
    val music: DesktopMusic?,
    /** Serves purchased catalog content. */
    val purchasedServe: PurchasedCatalogServer,
    /** The managed-downloads subsystem. */
    val downloads: DownloadManager,
    /** Syncs offline watch state. */
    val downloadSync: OfflineWatchSync,
    /** Coordinates download work. */
    val downloadRunner: DownloadCoordinator,
    /** Where managed downloaded files live on this machine. */
    val downloadRoot: File,
    /** The in-app downloads browser's state. */
    val downloadsState: DesktopDownloadsState,
    /** Trakt integration; may be absent. */
    val trakt: TraktGraph?,
    val password: AccountPasswordController,
    /** The household member roster. */
    val members: HouseholdMembersController,
    /** The member unlock session. */
    val memberDoor: MemberSession,
    /** Switches between household members. */
    val memberSwitch: MemberSwitchController,
) {
    /**
     * Read from source on every access rather than stored, so it always reflects the bundle's
     * current session provider.
     */
    val sessions: MediaSessionProvider get() = source.sessionProvider

    /** The server-plugin drivers, null without server plugins. */
    val segments: SegmentConcierge? get() = serverPlugins?.segments
    /**
     * Like segments, this is null whenever serverPlugins is null, so callers must handle both
     * drivers being absent.
     */
    val subtitles: SubtitleConcierge? get() = serverPlugins?.subtitles
}
