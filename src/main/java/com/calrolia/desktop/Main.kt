package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.desktop.downloads.DesktopDownloadsState
import com.calrolia.desktop.purchased.ImportPurchases
import com.calrolia.desktop.purchased.PurchasedCatalogServer
import com.calrolia.desktop.remote.AutoEnableController
import com.calrolia.desktop.remote.AwayFromHomeEntry
import com.calrolia.desktop.remote.DesktopTransportMonitor
import com.calrolia.desktop.remote.HubDetector
import com.calrolia.desktop.remote.RemoteConfig
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteJoinController
import com.calrolia.desktop.rescue.ServerRescueController
import com.calrolia.desktop.rescue.WindowsJellyfinPresence
import com.calrolia.desktop.update.WindowsRelease
import com.calrolia.tv.audiobook.Audiobooks
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.JellyfinPlaybackRepository
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.designsystem.CalroliaTheme
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.library.MusicList
import com.calrolia.tv.members.MemberSession
import com.calrolia.tv.migrate.JellyfinImportTarget
import com.calrolia.tv.migrate.PlexImportConnector
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.offline.DownloadCoordinator
import com.calrolia.tv.offline.DownloadManager
import com.calrolia.tv.offline.DownloadSource
import com.calrolia.tv.offline.OfflinePlaybackRepository
import com.calrolia.tv.offline.OfflineWatchGateway
import com.calrolia.tv.offline.OfflineWatchSync
import com.calrolia.tv.photos.PhotoReel
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.remote.FunnelAddressRefresher
import com.calrolia.tv.remote.RemoteDesiredRequester
import com.calrolia.tv.remote.ScopedAccessHealerHandle
import com.calrolia.tv.remote.calroliaClientHeader
import com.calrolia.tv.source.MediaSourceFactory
import com.calrolia.tv.source.RemoteAccessVerifier
import com.calrolia.tv.source.RemoteWatchSync
import com.calrolia.tv.source.jellyfin.AccountPasswordController
import com.calrolia.tv.source.jellyfin.HouseholdMembersController
import com.calrolia.tv.source.jellyfin.JellyfinAudioPlaybackRepository
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.MemberSwitchController
import com.calrolia.tv.source.jellyfin.ServerPluginConcierges
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.WatchStateSyncEngine
import com.calrolia.tv.sync.WatchStateBaselineStore
import io.sentry.Sentry
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import okio.Path.Companion.toPath
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.JellyfinOptions
import org.jellyfin.sdk.model.ClientInfo

// Set by the packaged build; falls back to a dev placeholder when run from source.
private val appVersion = System.getProperty("jpackage.app-version") ?: "0.1.0 (dev)"

// Desktop dependency root, built on first use.
internal val deps: DesktopDeps by lazy { buildDeps() }

// Reserved ids, chosen so they can't clash with real item ids.
private const val RESUME_ID = "__resume__"
private const val RECONNECT_ID = "__reconnect__"
private const val SETTINGS_ID = "__settings__"

// The preferences file in the profile folder.
private const val PREFERENCES_FILE = "calrolia.preferences_pb"

// Held while the app runs, so the single-instance lock is not released with a collected channel.
private var instanceClaim: HubInstance.Claim? = null

private fun buildDeps(): DesktopDeps {
    val jellyfin = Jellyfin(
        JellyfinOptions.Builder().apply {
            clientInfo = ClientInfo("Calrolia", appVersion)
        }.build(),
    )

    // Jellyfin session tokens and app prefs are persisted in one preferences-pb file.
    val dir = DesktopPaths.profileDir()
    // DataStore allows only one active instance per file in a process. Building deps lazily keeps
    // this to a single creation.
    val dataStore = PreferenceDataStoreFactory.createWithPath(
        produceFile = { dir.resolve(PREFERENCES_FILE).absolutePath.toPath() },
    )
    val prefs = AppPrefs(dataStore)

    // DEV-ONLY seam for testing the REMOTE-transport code path on localhost:
    // when CALROLIA_DEV_FORCE_REMOTE is set, every endpoint is classified as REMOTE regardless of
    // host. Leave unset in production and the classifier decides by host.
    val classifier = TransportClassifier(
        forceRemote = System.getenv("CALROLIA_DEV_FORCE_REMOTE") != null,
    )

    // Create the account + control-plane clients before the provider so the entitlement lambda can be
    // wired to the current account state.
    val accountStore = AccountStore(dataStore)
    val controlPlane = ControlPlaneClient(
        com.calrolia.desktop.remote.RemoteConfig.CONTROL_PLANE_URL,
        calroliaClientHeader("desktop", RemoteConfig.APP_VERSION),
    )

    // The lambda reads the first value of account state on every call, so entitlement changes
    // after startup are seen without rebuilding the provider. This is why the account store has to
    // exist before the provider.
    val provider = awayClients(jellyfin, prefs, classifier, controlPlane, accountStore)
    val scope = LibraryScopeRepository(provider)
    val setupController = SetupController(jellyfin, prefs, scope)
    // The source for the stored connection's backend (Jellyfin unless the profile says otherwise).
    val factory = MediaSourceFactory(provider, setupController)
    val source = factory.create(runBlocking { BackendKindSeeder(prefs)() })
    // Work that outlives any one screen: downloads, offline sync and the music queue.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val downloadRoot = DesktopPaths.downloadsDir()
    val downloads = DownloadManager(
        root = downloadRoot,
        identity = { OfflineIdentityLoader(prefs)() },
        settings = { loadDownloadSettings(prefs) },
        entitled = { downloadsEntitled(accountStore) },
    )
    val downloadRunner = DownloadCoordinator(downloads, DownloadSource(provider), appScope)
    val gateway = OfflineWatchGateway(downloads)
    // A downloaded copy plays from its file; everything else streams from the server.
    val playback = OfflinePlaybackRepository(JellyfinPlaybackRepository(provider, classifier), downloads, gateway)
    // The baseline file sits next to the preferences file in the same app directory.
    val watchStateBaselineStore = WatchStateBaselineStore(dir.resolve("watch-state-baseline.json"))
    // The SupervisorJob keeps one failed sync child from cancelling the engine's other coroutines.
    val watchStateSync = WatchStateSyncEngine(
        jellyfin,
        prefs,
        scope,
        watchStateBaselineStore,
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
    )
    val watchSync = RemoteWatchSync(watchStateSync, watchStateBaselineStore)
    // This must be built after the sync engine, because connecting waits on syncAwaitingTurn
    // through this lambda.
    val remoteEnable = RemoteEnableController(
        control = controlPlane, accounts = accountStore,
        identity = scope, prefs = prefs,
        reachableForScopeRow = { reachableForScopeRow(prefs) },
        syncWatchState = { runCatching { remoteSync(watchSync) } },
    )
    val transport = DesktopTransportMonitor(classifier, prefs, source.sessionProvider, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    val join = RemoteJoinController(controlPlane, accountStore, RemoteAccessVerifier(jellyfin, prefs), source.sessionProvider, prefs)
    // This wraps the remote-enable controller, so it has to come after it.
    val autoEnable = AutoEnableController(remoteEnable, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    val hubDetector = HubDetector()
    return DesktopDeps(
        playback = playback,
        catalog = source.catalog,
        source = source,
        factory = factory,
        setup = setupController,
        remote = remoteEnable,
        remoteRequester = RemoteDesiredRequester(controlPlane, accountStore, prefs),
        prefs = prefs,
        importConnectors = listOf(PlexImportConnector()),
        importTarget = JellyfinImportTarget(provider),
        guard = EntitlementGuard(controlPlane, accountStore, source.sessionProvider),
        accounts = accountStore,
        control = controlPlane,
        transport = transport,
        classifier = classifier,
        join = join,
        autoEnable = autoEnable,
        hub = hubDetector,
        rescue = ServerRescueController(
            WindowsJellyfinPresence(),
            storedServerId = { rescueServerId(setupController) },
            storedServerUrl = { rescueServerUrl(setupController) },
            serverIsOnThisPc = { url -> isHubUrl(url, hubDetector) },
        ),
        watchSync = watchSync,
        serverPlugins = ServerPluginConcierges(provider),
        // Null when GStreamer does not come up: desktop audio stays off for the session.
        music = DesktopMusic.create(
            audio = JellyfinAudioPlaybackRepository(provider, volumeNormalization = prefs.volumeNormalizationFlow),
            playback = playback,
            scope = appScope,
            profileDir = dir,
        ),
        purchasedServe = PurchasedCatalogServer(ImportPurchases::sharedCatalogFile),
        downloads = downloads,
        downloadSync = OfflineWatchSync(downloads, provider, appScope),
        downloadRunner = downloadRunner,
        downloadRoot = downloadRoot,
        // The downloads set follows the server and member signed in now: after the wizard, a member switch or a reset.
        downloadsState = DesktopDownloadsState(downloads, downloadRunner, prefs, accountStore, appScope, downloadRoot,
            identityChanged = dataStore.data.map { OfflineIdentityLoader(prefs)() }.distinctUntilChanged().map { }),
        trakt = null,
        password = AccountPasswordController(provider),
        members = HouseholdMembersController(provider),
        memberDoor = MemberSession(prefs),
        memberSwitch = MemberSwitchController(provider),
    )
}

/**
 * The client provider, joined for a remote viewer away from home: a dead scoped sign-in heals through the
 * control plane's re-issue, and a funnel address that moved is followed; either way the request runs once more.
 */
internal fun awayClients(
    jellyfin: Jellyfin,
    prefs: AppPrefs,
    classifier: TransportClassifier,
    control: ControlPlaneClient,
    accounts: AccountStore,
): JellyfinClientProvider {
    val verifier = RemoteAccessVerifier(jellyfin, prefs)
    val healer = ScopedAccessHealerHandle(control, accounts, prefs, verifier)
    val refresh = FunnelAddressRefresh(FunnelAddressRefresher(control, accounts, prefs) { host, token, userId ->
        funnelAddressVerify(verifier, host, token, userId)
    })
    return JellyfinClientProvider(jellyfin, prefs, classifier, heal = { providerHeal(healer) }, addressMoved = { provider ->
        val was = prefs.remoteAccess()?.hostname
        (refresh() && prefs.remoteAccess()?.hostname != was).also { if (it) funnelAddressReset(provider) }
    }) { providerEntitled(accounts) }
}

fun main(args: Array<String>) {
    // Initialize Sentry at process start, before any window opens, so early crashes are reported.
    // An empty DSN leaves the SDK disabled.
    if (RemoteConfig.SENTRY_DSN.isNotBlank()) {
        Sentry.init { options ->
            options.dsn = RemoteConfig.SENTRY_DSN
            // Only events are reported; no session start or end is tracked.
            options.setEnableAutoSessionTracking(false)
            options.environment = "production"
            // The unpackaged fallback here is "dev", so the release tag differs from the "0.1.0
            // (dev)" sent to Jellyfin in ClientInfo.
            options.release = "calrolia-desktop@${System.getProperty("jpackage.app-version") ?: "dev"}"
        }
    }
    // The uninstaller starts the app with this flag: take this PC's funnel down, exit with the result.
    if (UNINSTALL_TEARDOWN_FLAG in args) {
        exitProcess(runUninstallTeardown(forcePublisher = UNINSTALL_PUBLISHER_FLAG in args))
    }
    // One app per profile. A second start has already asked the first to come to the front.
    val waitMs = if (System.getenv(HubInstance.RESTART_HANDOFF_ENV) != null) HubInstance.RESTART_WAIT_MS else HubInstance.LAUNCH_WAIT_MS
    val claim = HubInstance.claim(DesktopPaths.profileDir(), waitMs)
    if (claim == HubInstance.Claim.Second) exitProcess(0)
    instanceClaim = claim
    // The application block keeps the main thread until the app exits, so any setup has to happen
    // before this call.
    application(content = ComposableSingletonsMainKt.`lambda$1734067254`)
}

/**
 * Sentinel ids for menu entries that are not real libraries.
 */
private const val SETTINGS_LIBRARY_ID = "__settings__"

private const val RECONNECT_LIBRARY_ID = "__reconnect__"

/** Human-readable age of the last watch sync. */
internal fun watchSyncStatusLine(lastSyncedAtMs: Long?, nowMs: Long): String {
    lastSyncedAtMs ?: return "Not synced yet"
    // Clamped at zero so a sync time later than nowMs reads as "just now", not a negative age. For
    // example, 150 minutes gives "2 hours ago".
    val mins = ((nowMs - lastSyncedAtMs).coerceAtLeast(0)) / 60_000
    return when {
        mins < 2 -> "Last synced just now"
        mins < 60 -> "Last synced $mins minutes ago"
        mins < 120 -> "Last synced 1 hour ago"
        mins < 24 * 60 -> "Last synced ${mins / 60} hours ago"
        mins < 2 * 24 * 60 -> "Last synced 1 day ago"
        else -> "Last synced ${mins / (24 * 60)} days ago"
    }
}

/** Moves focus on arrow key presses; returns whether the event was consumed. */
internal fun moveFocusOnArrows(event: KeyEvent, focusManager: FocusManager): Boolean {
    // Key-up and repeat events return false unconsumed, so one press moves focus once.
    if (event.type != KeyEventType.KeyDown) return false
    val dir = when (event.key) {
        Key.DirectionUp -> FocusDirection.Up
        Key.DirectionDown -> FocusDirection.Down
        Key.DirectionLeft -> FocusDirection.Left
        Key.DirectionRight -> FocusDirection.Right
        else -> return false
    }
    focusManager.moveFocus(dir)
    return true
}

internal fun openMediaDetail(onOpenDetail: (String) -> Unit, media: MediaCard) {
    onOpenDetail(media.id)
}

internal fun openLibrary(
    onOpenSettings: () -> Unit,
    onOpenBrowse: (String) -> Unit,
    homeAttempt: MutableState<Int>,
    library: Library,
) {
    when (library.id) {
        SETTINGS_LIBRARY_ID -> onOpenSettings()
        // Bumping the counter is the only effect of the reconnect entry. Its sentinel id never
        // reaches onOpenBrowse.
        RECONNECT_LIBRARY_ID -> homeAttempt.value++
        else -> onOpenBrowse(library.id)
    }
}

internal fun reachableIdsChanged(
    appScope: CoroutineScope,
    scopeSync: Mutex,
    latestReachable: AtomicReference<Set<String>?>,
    settingsReachable: MutableState<Set<String>?>,
    settingsScopeResetKey: MutableState<Int>,
    settingsScopeError: MutableState<String?>,
    ids: Set<String>,
) {
    // Cleared before the new attempt so an earlier failure is not shown against it.
    settingsScopeError.value = null
    // Only the shared reference reaches the job, not ids, so a job that runs after a newer call
    // persists the newest set.
    latestReachable.set(ids)
    appScope.launch {
        syncReachableLibraries(
            scopeSync,
            latestReachable,
            settingsReachable,
            settingsScopeResetKey,
            settingsScopeError,
        )
    }
}

internal fun setSyncOnFlag(appScope: CoroutineScope, value: Boolean) {
    appScope.launch { setSyncOn(value) }
}

internal fun setAutoSyncFlag(appScope: CoroutineScope, value: Boolean) {
    appScope.launch { setAutoSync(value) }
}

// Watch sync has no stored switch: turning it on runs a cycle at once, and nothing stops a cycle.
private suspend fun setSyncOn(value: Boolean) {
    if (value) remoteSync(deps.watchSync)
}

// Automatic sync is the background cycle; once started it runs until the app exits.
private fun setAutoSync(value: Boolean) {
    if (value) deps.watchSync.start()
}

internal fun deleteSettingsScope(
    appScope: CoroutineScope,
    onResetToHome: () -> Unit,
    tearDownRemoteIfHub: suspend () -> Unit,
    showWizard: MutableState<Boolean>,
    settingsDeleteError: MutableState<String?>,
) {
    settingsDeleteError.value = null
    appScope.launch {
        deleteAccountAndReset(
            onResetToHome = onResetToHome,
            tearDownRemoteBeforeClearing = tearDownRemoteIfHub,
            showWizard = showWizard,
            settingsDeleteError = settingsDeleteError,
        )
    }
}

/**
 * State accessors used by the CalroliaDesktopApp screen.
 */

private fun readShowSettingsPair(showSettingsPair: MutableState<Boolean>): Boolean = showSettingsPair.value

/**
 * Writing the MutableState notifies every composable that read it, so a false here removes the
 * pair screen on the next frame.
 */
private fun writeShowSettingsPair(showSettingsPair: MutableState<Boolean>, value: Boolean) {
    showSettingsPair.value = value
}

/**
 * The pair screen content. Done clears the pair flag, resets the join
 * controller and tells the transport the app is in the foreground again;
 * cancel only clears the flag.
 */
@Composable
internal fun PairDesktopContent(showSettingsPair: MutableState<Boolean>) {
    // Done runs its steps in a fixed order: the flag is cleared, then deps.join is reset, then the
    // transport gets onForeground.
    val join = deps.join
    DesktopPairScreen(
        controller = join,
        onPaired = {
            writeShowSettingsPair(showSettingsPair, false)
            deps.join.reset()
            deps.transport.onForeground()
        },
        onBack = { writeShowSettingsPair(showSettingsPair, false) },
    )
}

/**
 * The "keep running after the window closes" preference as observable state.
 * A null read (settings not loaded yet) is treated as off.
 */

@Composable
private fun stateSettingsCloseToTray(): State<Boolean> =
    deps.prefs.closeToTrayFlow.collectAsState(initial = null).let { s ->
        remember { derivedStateOf { s.value == true } }
    }

private fun readSettingsCloseToTray(settingsCloseToTray: State<Boolean>): Boolean = settingsCloseToTray.value

/**
 * Each remembered state here survives recomposition but is rebuilt with its starting value when
 * the calling composable leaves and re-enters composition. Home starts as Loading.
 */
@Composable
private fun stateHomeState(): MutableState<HomeState> = remember { mutableStateOf<HomeState>(HomeState.Loading) }

private fun readHomeState(homeState: MutableState<HomeState>): HomeState = homeState.value

private fun writeHomeState(homeState: MutableState<HomeState>, value: HomeState) {
    homeState.value = value
}

/**
 * Starts at 0 and changes only through writeHomeAttempt.
 */
@Composable
private fun stateHomeAttempt(): MutableState<Int> = remember { mutableStateOf(0) }

internal fun readHomeAttempt(homeAttempt: MutableState<Int>): Int = homeAttempt.value

private fun writeHomeAttempt(homeAttempt: MutableState<Int>, value: Int) {
    homeAttempt.value = value
}

/**
 * The label starts as an empty string until the auto-enable badge has a notice. Because
 * deps.autoEnable is a key of produceState, a different instance cancels the old collection and
 * starts a new one, so no label from a replaced controller can land here.
 */
@Composable
private fun collectRemoteBadge(): State<String> {
    val autoEnable = deps.autoEnable
    return produceState(initialValue = "", autoEnable) {
        autoEnable.badge.collect { value = it?.text.orEmpty() }
    }
}

private fun readRemoteBadge(remoteBadge: State<String>): String = remoteBadge.value

/** Set once the splash has been shown for its minimum time. */

@Composable
private fun stateMinSplashDone(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readMinSplashDone(minSplashDone: MutableState<Boolean>): Boolean = minSplashDone.value

private fun writeMinSplashDone(minSplashDone: MutableState<Boolean>, value: Boolean) {
    minSplashDone.value = value
}

@Composable
private fun stateSettingsServer(): MutableState<String> = remember { mutableStateOf("") }

private fun readSettingsServer(settingsServer: MutableState<String>): String = settingsServer.value

private fun writeSettingsServer(settingsServer: MutableState<String>, value: String) {
    settingsServer.value = value
}

@Composable
private fun stateSettingsUser(): MutableState<String> = remember { mutableStateOf("") }

internal fun readSettingsUser(settingsUser: MutableState<String>): String = settingsUser.value

private fun writeSettingsUser(settingsUser: MutableState<String>, value: String) {
    settingsUser.value = value
}

@Composable
private fun stateSettingsSignedIn(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readSettingsSignedIn(settingsSignedIn: MutableState<Boolean>): Boolean = settingsSignedIn.value

private fun writeSettingsSignedIn(settingsSignedIn: MutableState<Boolean>, value: Boolean) {
    settingsSignedIn.value = value
}

/**
 * Starts empty, so no entry counts as reachable before the first write.
 */
@Composable
private fun stateSettingsReachable(): MutableState<Set<String>> = remember { mutableStateOf(setOf<String>()) }

private fun readSettingsReachable(settingsReachable: MutableState<Set<String>>): Set<String> = settingsReachable.value

private fun writeSettingsReachable(settingsReachable: MutableState<Set<String>>, value: Set<String>) {
    settingsReachable.value = value
}

/**
 * Starts as Hidden until a write replaces it.
 */
@Composable
private fun stateAwayEntry(): MutableState<AwayFromHomeEntry> = remember { mutableStateOf(AwayFromHomeEntry.Hidden) }

private fun readAwayEntry(awayEntry: MutableState<AwayFromHomeEntry>): AwayFromHomeEntry = awayEntry.value

private fun writeAwayEntry(awayEntry: MutableState<AwayFromHomeEntry>, value: AwayFromHomeEntry) {
    awayEntry.value = value
}

@Composable
private fun stateRemoteIsOn(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readRemoteIsOn(remoteIsOn: MutableState<Boolean>): Boolean = remoteIsOn.value

private fun writeRemoteIsOn(remoteIsOn: MutableState<Boolean>, value: Boolean) {
    remoteIsOn.value = value
}

/**
 * Null until a release is stored; readers must handle the null case.
 */
@Composable
private fun stateUpdateAvailable(): MutableState<WindowsRelease?> = remember { mutableStateOf<WindowsRelease?>(null) }

internal fun readUpdateAvailable(updateAvailable: MutableState<WindowsRelease?>): WindowsRelease? = updateAvailable.value

private fun writeUpdateAvailable(updateAvailable: MutableState<WindowsRelease?>, value: WindowsRelease?) {
    updateAvailable.value = value
}

@Composable
private fun stateUpdateStatus(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readUpdateStatus(updateStatus: MutableState<String?>): String? = updateStatus.value

private fun writeUpdateStatus(updateStatus: MutableState<String?>, value: String?) {
    updateStatus.value = value
}

@Composable
private fun stateTurnOffWarning(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readTurnOffWarning(turnOffWarning: MutableState<String?>): String? = turnOffWarning.value

private fun writeTurnOffWarning(turnOffWarning: MutableState<String?>, value: String?) {
    turnOffWarning.value = value
}

/**
 * Null until a cycle has synced in this run.
 */
@Composable
private fun stateWatchSyncLastAt(): State<Long?> = deps.watchSync.lastSyncedAtMs.collectAsState()

private fun readWatchSyncLastAt(watchSyncLastAt: State<Long?>): Long? = watchSyncLastAt.value

@Composable
private fun stateWatchSyncConfigured(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readWatchSyncConfigured(watchSyncConfigured: MutableState<Boolean>): Boolean = watchSyncConfigured.value

private fun writeWatchSyncConfigured(watchSyncConfigured: MutableState<Boolean>, value: Boolean) {
    watchSyncConfigured.value = value
}

/**
 * The clock is read once, when this state is first remembered, and stays fixed until
 * writeWatchSyncNowMs stores a new value. Nothing here advances it on its own.
 */
@Composable
private fun stateWatchSyncNowMs(): MutableState<Long> = remember { mutableStateOf(nowMs()) }

private fun nowMs(): Long = System.currentTimeMillis()

private fun readWatchSyncNowMs(watchSyncNowMs: MutableState<Long>): Long = watchSyncNowMs.value

private fun writeWatchSyncNowMs(watchSyncNowMs: MutableState<Long>, value: Long) {
    watchSyncNowMs.value = value
}

@Composable
private fun stateSettingsScopeError(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readSettingsScopeError(settingsScopeError: MutableState<String?>): String? = settingsScopeError.value

private fun writeSettingsScopeError(settingsScopeError: MutableState<String?>, value: String?) {
    settingsScopeError.value = value
}

/**
 * Starts at 0 and changes only through writeSettingsScopeResetKey.
 */
@Composable
private fun stateSettingsScopeResetKey(): MutableState<Int> = remember { mutableStateOf(0) }

private fun readSettingsScopeResetKey(settingsScopeResetKey: MutableState<Int>): Int = settingsScopeResetKey.value

private fun writeSettingsScopeResetKey(settingsScopeResetKey: MutableState<Int>, value: Int) {
    settingsScopeResetKey.value = value
}

@Composable
private fun stateSettingsDeleteError(): MutableState<String?> = remember { mutableStateOf<String?>(null) }

private fun readSettingsDeleteError(settingsDeleteError: MutableState<String?>): String? = settingsDeleteError.value

private fun writeSettingsDeleteError(settingsDeleteError: MutableState<String?>, value: String?) {
    settingsDeleteError.value = value
}

/** Whether the pointer is currently hidden after a stretch of inactivity. */

@Composable
private fun stateCursorHidden(): MutableState<Boolean> = remember { mutableStateOf(false) }

private fun readCursorHidden(cursorHidden: MutableState<Boolean>): Boolean = cursorHidden.value

private fun writeCursorHidden(cursorHidden: MutableState<Boolean>, value: Boolean) {
    cursorHidden.value = value
}

// The quit-warning dialog and the navigation callbacks that push screens
// onto the back stack or start playback.

/**
 * Body of the quit-warning `DialogWindow`: a themed dialog frame titled
 * "Quit Calrolia?" whose dismiss action just hides the warning again.
 */
@Composable
internal fun DialogWindowScope.QuitWarningDialog(
    showQuitWarning: MutableState<Boolean>,
    application: ApplicationScope,
    appLifetimeScope: CoroutineScope,
    trayState: TrayState,
    serverIsHere: MutableState<Boolean>,
    remoteIsOn: MutableState<Boolean>,
    dontAskAgain: MutableState<Boolean>,
    windowVisible: MutableState<Boolean>,
    explainedTray: MutableState<Boolean>,
) {
    CalroliaTheme {
        CalroliaDialogFrame(
            title = "Quit Calrolia?",
            onClose = remember { { showQuitWarning.value = false } },
        ) {
            QuitWarningBody(
                application,
                appLifetimeScope,
                trayState,
                serverIsHere,
                remoteIsOn,
                dontAskAgain,
                showQuitWarning,
                windowVisible,
                explainedTray,
            )
        }
    }
}

internal fun onOpenSettings(backStack: SnapshotStateList<Nav>, resuming: Boolean) {
    ComposableSingletonsMainKt.openSettings(backStack, resuming)
}

// Switching category starts a fresh browse: no drill-down, nothing to restore.
internal fun onPickCategory(
    browseDrill: SnapshotStateList<FolderEntry>,
    browseCategoryId: MutableState<String?>,
    browseRestoreId: MutableState<String?>,
    categoryId: String,
) {
    browseCategoryId.value = categoryId
    browseDrill.clear()
    browseRestoreId.value = null
}

internal fun onOpenFolder(browseDrill: SnapshotStateList<FolderEntry>, folder: FolderEntry) {
    browseDrill.add(folder)
}

internal fun onOpenDetail(backStack: SnapshotStateList<Nav>, id: String) {
    backStack.add(Nav.Detail(id))
}

// Remember the pressed tile so focus can return to it when coming back.
internal fun onOpenBrowseItem(
    backStack: SnapshotStateList<Nav>,
    browseRestoreId: MutableState<String?>,
    id: String,
) {
    browseRestoreId.value = id
    backStack.add(Nav.Detail(id))
}

// Opens the photo viewer over the wall's photos, starting at the pressed one.
// Does nothing when the wall holds no photos.
internal fun onOpenPhoto(
    backStack: SnapshotStateList<Nav>,
    browseRestoreId: MutableState<String?>,
    wall: List<FolderEntry>,
    pressedId: String,
) {
    val reel = PhotoReel.of(wall)
    if (reel.isNotEmpty()) {
        // Set only when a screen is actually pushed, so an empty wall leaves the earlier restore
        // target alone.
        browseRestoreId.value = pressedId
        backStack.add(Nav.Photos(reel, PhotoReel.startIndexOf(reel, pressedId)))
    }
}

// Audio tracks and audiobooks play in the music controller and surface the
// Now Playing screen; everything else opens the video player.
internal fun onPlay(
    appLifetimeScope: CoroutineScope,
    backStack: SnapshotStateList<Nav>,
    id: String,
    startPositionMs: Long,
    detail: MediaDetail?,
) {
    val music = deps.music
    // Without a music controller or a loaded detail, even audio falls through to the video player
    // below. Audio tracks are tested before audiobooks.
    if (music != null && detail != null && PlayableMedia.isAudioTrack(detail.itemType)) {
        // Playback starts in the background, so the back stack changes without waiting for it.
        appLifetimeScope.launch {
            // The queue holds just this one track.
            music.flow.controller.play(listOf(MusicList.toAudioTrack(detail)))
        }
        // last() throws on an empty list, so the back stack must never be empty here. The check
        // keeps a second Now Playing from being pushed on top of one already showing.
        if (backStack.last() !is Nav.NowPlaying) {
            backStack.add(Nav.NowPlaying)
        }
    } else if (music != null && detail != null && Audiobooks.isAudiobook(detail.itemType)) {
        appLifetimeScope.launch {
            // Unlike single tracks, audiobooks honour startPositionMs.
            music.flow.controller.playAudiobook(
                Audiobooks.toQueue(detail),
                startPositionMs = startPositionMs,
            )
        }
        if (backStack.last() !is Nav.NowPlaying) {
            backStack.add(Nav.NowPlaying)
        }
    } else {
        // This also covers a null detail, since no type can be checked.
        backStack.add(Nav.Player(id, startPositionMs))
    }
}

// Only items that carry a comic reference open in the reader.
internal fun onRead(backStack: SnapshotStateList<Nav>, startPageIndex: Int?, detail: MediaDetail?) {
    // A null detail or one without a comic reference pushes nothing.
    detail?.comic?.let { ref ->
        backStack.add(Nav.Reader(ref, detail.displayLabel, startPageIndex))
    }
}
