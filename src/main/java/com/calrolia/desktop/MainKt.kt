/*
 * Root composable of the desktop app: it first runs a one-time check that chooses between the
 * setup wizard, with its "already have a remote" pairing, and the rest of the app. After that,
 * early returns give the remote-access screen and then the Settings pairing screen full control,
 * and each of these is driven by a flag that other screens flip. Only when none of them applies
 * does it gather home, settings, update and cursor state through remembered values and
 * LaunchedEffects. That state is handed as MutableState objects to DesktopAppContent, which reads
 * and writes them, so both sides share one source of truth.
 */
package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import com.calrolia.desktop.remote.AwayFromHomeEntry
import com.calrolia.desktop.remote.DisableRemoteOutcome
import com.calrolia.desktop.remote.HubYield
import com.calrolia.desktop.remote.MoveHomeServerOffer
import com.calrolia.desktop.remote.moveHomeServerOffer
import com.calrolia.desktop.remote.awayFromHomeEntry
import com.calrolia.desktop.update.DesktopUpdater
import com.calrolia.desktop.update.DownloadResult
import com.calrolia.desktop.update.InstallerOutcome
import com.calrolia.desktop.update.UpdateCheck
import com.calrolia.desktop.update.UpdateInstall
import com.calrolia.desktop.update.WindowsRelease
import com.calrolia.tv.designsystem.CalroliaTheme
import com.calrolia.tv.designsystem.PointerActivity
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.remote.DesiredIngress
import com.calrolia.tv.source.MediaSourceSelection
import com.calrolia.tv.ui.placeholder.DisplayPrefs
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Read from the jpackage.app-version system property; when that is absent the fallback "0.0.0" is
 * what DesktopUpdater.check compares against.
 */
private val appVersion: String = System.getProperty("jpackage.app-version") ?: "0.0.0"

@Composable
fun CalroliaDesktopApp(
    current: Nav,
    browseCategoryId: String?,
    browseDrill: List<FolderEntry>?,
    browseRestoreId: String?,
    browseLandOnSidebar: Boolean,
    onOpenBrowse: (categoryId: String) -> Unit,
    onOpenSettings: (resuming: Boolean) -> Unit,
    onOpenLicenses: () -> Unit,
    onOpenHouseholdMembers: () -> Unit,
    onOpenProfiles: () -> Unit,
    onOpenImportPurchases: () -> Unit,
    onOpenDownloads: () -> Unit,
    onResetToHome: () -> Unit,
    onPreviewCategory: (categoryId: String) -> Unit,
    onDrillInto: (FolderEntry) -> Unit,
    onDrillPop: () -> Unit,
    onOpenDetail: (leafId: String) -> Unit,
    onOpenLeaf: (leafId: String) -> Unit,
    onOpenPhoto: (wall: List<FolderEntry>, pressedId: String) -> Unit,
    onPlay: (leafId: String, resumeMs: Long?, detail: MediaDetail?) -> Unit,
    onRead: (startPageIndex: Int?, detail: MediaDetail) -> Unit,
    onOpenNowPlaying: () -> Unit,
    onBack: () -> Boolean,
    onQuit: () -> Unit,
    isWindowFullscreen: Boolean,
    onToggleWindowFullscreen: () -> Unit,
) {
    // True until the first-launch check below resolves; wizardChecked says when it has.
    val showWizard = remember { mutableStateOf(true) }
    // Stays false until the check's effect finishes, which keeps the wizard branch blank instead
    // of flashing the first step.
    val wizardChecked = remember { mutableStateOf(false) }
    // "I already have a remote" pairing inside the wizard.
    val showPair = remember { mutableStateOf(false) }
    // Decides whether setup is needed and loads the personal-video preview preference.
    LaunchedEffect(Unit) {
        // The reset runs before the check, so a cleared setup makes connection() return null and
        // opens the wizard.
        if (System.getenv("CALROLIA_DEV_RESET") != null) deps.setup.clearSetup()
        // CALROLIA_DEV_WIZARD forces the wizard even when a usable connection exists.
        showWizard.value = System.getenv("CALROLIA_DEV_WIZARD") != null ||
            (deps.setup.connection() == null && deps.prefs.remoteAccess() == null)
        // Written after showWizard so that, once this turns true, the wizard branch already knows
        // whether it should show anything.
        wizardChecked.value = true
        DisplayPrefs.setPersonalVideoPreviews(deps.prefs.personalVideoPreviews())
        // A purchase list shared with the TVs before is served again from the start.
        deps.purchasedServe.refresh()
    }
    // True both while still resolving and when the wizard is needed, so the home UI is never
    // composed before the check finishes.
    if (showWizard.value) {
        val wizardFocus = LocalFocusManager.current
        CalroliaTheme {
            // Still resolving: nothing to show yet.
            if (!wizardChecked.value) return@CalroliaTheme
            // A successful pairing clears both flags, so it leaves the wizard entirely; cancelling
            // clears only showPair and returns to the wizard.
            if (showPair.value) {
                RemotePairingScreen(
                    controller = deps.join,
                    onPaired = { showPair.value = false; showWizard.value = false },
                    onCancel = { showPair.value = false },
                )
            } else SetupWizardScreen(
                initialServerUrl = System.getenv("CALROLIA_DEV_PREFILL_URL"),
                detectServers = GatedServerDiscovery(deps.source),
                iAlreadyHaveARemote = { showPair.value = true },
                signIn = PasswordSignIn(deps.source),
                loadSetupLibraries = {
                    // A failed listing must surface its real error in the wizard instead of
                    // collapsing to "no libraries".
                    runCatching {
                        // The sessions are dropped first, so the listing uses the sign-in just made.
                        SessionReset(deps.source)().getOrThrow()
                        // Both calls run inside runCatching, and getOrThrow turns a failed reset
                        // into that same failure, so the listing is never attempted after a reset
                        // error.
                        wizardLibraries(deps.source)
                    }
                },
                saveLibraries = { ids -> saveWizardLibraries(ids, MediaSourceSelection.kind) },
                onDone = { showWizard.value = false },
            )
        }
        // Ending here keeps every effect and state below from starting while the wizard is up;
        // they first run on the pass after showWizard turns false.
        return
    }

    // CALROLIA_DEV_REMOTE launches straight into the remote-access screen.
    val showRemote = remember { mutableStateOf(System.getenv("CALROLIA_DEV_REMOTE") != null) }
    // Opened from Settings' "Pair a device" while a companion holds the away link: pairing only.
    val remotePairOnly = remember { mutableStateOf(false) }
    // Everything in this branch is remembered only while the remote screen is composed, so it is
    // rebuilt each time the screen opens.
    if (showRemote.value) {
        val remoteScope = rememberCoroutineScope()
        val remoteHubBusy = remember { mutableStateOf(false) }
        // Starts as false until the preference flow emits, so the keep-running offer may show its
        // off state for a moment.
        val keepingRunning = deps.prefs.closeToTrayFlow.collectAsState(false)
        // Moving the away link to the NAS is offered only while this PC's server is elsewhere.
        val serverUrl = produceState<String?>(null) { value = runCatching { deps.setup.connection()?.serverUrl }.getOrNull() }
        // Keyed on the URL and the busy flag, so the offer is worked out again once the URL loads
        // and each time a move starts or ends; while the URL is null it stays Hidden.
        val moveOffer = produceState(MoveHomeServerOffer.Hidden, serverUrl.value, remoteHubBusy.value) {
            val url = serverUrl.value ?: return@produceState
            value = moveHomeServerOffer(
                hasConnection = true,
                jellyfinIsHere = runCatching { deps.hub.isHub(url) }.getOrDefault(false),
                `yield` = HubYield.of(runCatching { deps.prefs.hubYield() }.getOrNull()),
            )
        }
        CalroliaTheme {
            RemoteEnableScreen(
                controller = deps.remote,
                onClose = { showRemote.value = false; remotePairOnly.value = false },
                moveOffer = moveOffer.value,
                jellyfinHost = serverUrl.value?.let { runCatching { URI(it).host }.getOrNull() },
                onMoveToNas = {
                    remoteScope.launch { requestRemoteLaunch({ deps.remote.start() }, remoteHubBusy, DesiredIngress.Funnel) }
                },
                keepRunning = KeepRunningOffer(keepingRunning.value) { remoteScope.launch { saveCloseToTrayLaunch() } },
                pairingOnly = remotePairOnly.value,
            )
        }
        return
    }

    // Pairing another remote from Settings; closing it always returns to Settings.
    val showSettingsPair = remember { mutableStateOf(false) }
    // Checked after the remote screen, so if both flags are set, the remote screen wins until it
    // closes.
    if (showSettingsPair.value) {
        CalroliaTheme {
            RemotePairingScreen(
                controller = deps.join,
                onPaired = { showSettingsPair.value = false },
                onCancel = { showSettingsPair.value = false },
            )
        }
        return
    }

    // SupervisorJob keeps one failing child from cancelling the other jobs in this scope; remember
    // keeps the same scope across recompositions.
    val appScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    val settingsCloseToTray = deps.prefs.closeToTrayFlow.collectAsState(false)

    LaunchedEffect(Unit) {
        // A failed guard refresh is dropped, so startup goes on.
        runCatching { deps.guard.refresh() }
    }

    // Keyed on a retry counter so a failed load can be retried.
    val homeState = remember { mutableStateOf<HomeState>(HomeState.Loading) }
    val homeAttempt = remember { mutableStateOf(0) }
    // Bumping homeAttempt (the Reconnect entry is one way) restarts this effect, which first drops
    // back to Loading.
    LaunchedEffect(homeAttempt.value) {
        homeState.value = HomeState.Loading
        // A transport failure doesn't block loading the libraries.
        runCatching { deps.transport.start() }
        val result = runCatching { deps.catalog.libraries() }
        homeState.value = result.fold(
            onSuccess = { HomeState.Ready(it) },
            // An expired session (401) gets an actionable message instead of a raw "401".
            onFailure = {
                val raw = it.message ?: "Could not reach the server"
                val msg = if (raw.contains("401"))
                    "Your sign-in has expired. Open Settings and use Change server to sign in again."
                else raw
                HomeState.Error(msg)
            },
        )
    }

    val windowInfo = LocalWindowInfo.current
    LaunchedEffect(Unit) {
        // snapshotFlow emits on each focus change.
        snapshotFlow { windowInfo.isWindowFocused }.collect { focused ->
            DisplayPrefs.setWindowFocused(focused)
        }
    }

    // Collected without an initial value, so the badge flow provides its own current value.
    val remoteBadge = deps.autoEnable.badge.collectAsState()

    // The splash stays up for at least 2.8 seconds.
    val minSplashDone = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(2800)
        minSplashDone.value = true
    }

    val libraries = (homeState.value as? HomeState.Ready)?.libraries ?: emptyList()
    // Resume is added only when there is at least one library; two libraries give a Ready menu of
    // four entries once Settings is added.
    val menuLibraries = if (libraries.isEmpty()) libraries
    else libraries + Library("__resume__", "Resume", "resume")
    // Ids with double underscores mark menu actions rather than real libraries: Loading shows no
    // entries, and Error offers only Reconnect and Settings.
    val homeMenu = when (homeState.value) {
        is HomeState.Loading -> emptyList()
        is HomeState.Error -> listOf(
            Library("__reconnect__", "Reconnect", "reconnect"),
            Library("__settings__", "Settings", "settings"),
        )
        is HomeState.Ready -> menuLibraries + Library("__settings__", "Settings", "settings")
    }

    val settingsServer = remember { mutableStateOf<String?>(null) }
    val settingsUser = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // A failure reading the connection leaves the server null. currentUserName is not wrapped:
        // it gives null itself when the server doesn't answer.
        settingsServer.value = runCatching { deps.setup.connection()?.serverUrl }.getOrNull()
        // An absent name becomes an empty string, so the Settings screen never gets null.
        settingsUser.value = deps.catalog.currentUserName().orEmpty()
    }

    val settingsSignedIn = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // This collection lasts for the whole composition and mirrors the sign-in state for
        // Settings.
        deps.accounts.state.collect { state ->
            settingsSignedIn.value = state.signedIn
        }
    }

    val settingsReachable = remember { mutableStateOf<Set<String>?>(emptySet()) }
    // Effects keyed on current rerun on every navigation but work only on Settings; leaving
    // Settings keeps the last values they wrote.
    LaunchedEffect(current) {
        if (current !is Nav.Settings) return@LaunchedEffect
        // Any failure reports an empty set, the same as the starting value.
        settingsReachable.value = runCatching { deps.setup.reachableLibraries() }.getOrDefault(emptySet())
    }

    val awayEntry = remember { mutableStateOf(AwayFromHomeEntry.Hidden) }
    LaunchedEffect(current) {
        if (current !is Nav.Settings) return@LaunchedEffect
        awayEntry.value = runCatching {
            val connected = deps.setup.connection() != null
            // isHub receives the URL even when no connection exists, in which case it gets null.
            val hub = deps.hub.isHub(deps.setup.connection()?.serverUrl)
            // The third argument says whether a remote-access record is saved; any exception in
            // these reads hides the entry.
            awayFromHomeEntry(connected, hub, deps.prefs.remoteAccess() != null)
        }.getOrDefault(AwayFromHomeEntry.Hidden)
    }

    val remoteIsOn = remember { mutableStateOf(false) }
    // Also keyed on the sign-in state, so signing in or out while Settings is open rechecks
    // whether remote access is live.
    LaunchedEffect(current, settingsSignedIn.value) {
        if (current !is Nav.Settings) return@LaunchedEffect
        // Remote access counts as on only when this machine is the hub and the remote reports
        // live; a failure counts as off.
        remoteIsOn.value = runCatching {
            deps.hub.isHub(deps.setup.connection()?.serverUrl) && deps.remote.isRemoteLive()
        }.getOrDefault(false)
    }

    val updateAvailable = remember { mutableStateOf<WindowsRelease?>(null) }
    val updateStatus = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Any check result other than Available leaves no update to offer.
        updateAvailable.value = (DesktopUpdater.check(appVersion) as? UpdateCheck.Available)?.release
    }
    val installUpdate: suspend () -> Unit = remember {
        install@{
            val release = updateAvailable.value ?: return@install
            updateStatus.value = "Downloading ${release.version}..."
            when (val result = DesktopUpdater.downloadAndVerify(release)) {
                is DownloadResult.Verified -> {
                    updateStatus.value = "Verified. Starting the installer..."
                    updateStatus.value = if (InstallerOutcome.isOnItsWay(DesktopUpdater.launchInstaller(result)))
                        "The installer is running. Calrolia will restart when it finishes."
                    else
                        "Could not start the installer. Download it again from app.example/download."
                }
                is DownloadResult.HashMismatch -> updateStatus.value =
                    "The download did not match its published checksum, so it was discarded. Nothing was installed. Try again, or download from app.example/download."
                is DownloadResult.SignatureRefused -> updateStatus.value =
                    "The download was not signed by Calrolia, so it was discarded. Nothing was installed. (${result.why})"
                is DownloadResult.Stalled -> updateStatus.value =
                    "The download stopped making progress. Try again, or download from app.example/download."
                is DownloadResult.Failed -> updateStatus.value =
                    "The update could not be downloaded (${result.message})."
            }
        }
    }

    // The install button runs the update's own state machine: download, hand over, and only then quit.
    val updateInstall = remember { UpdateInstall(DesktopUpdater::downloadAndVerify, DesktopUpdater::launchInstaller, onQuit) }

    // Turns remote access off when this machine hosts it; null when there was nothing to
    // turn off or the attempt failed.
    val tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome? = remember {
        suspend {
            runCatching {
                // This machine counts as host when it is the hub or runs a local Calrolia funnel;
                // otherwise there is nothing to turn off and the result is null.
                val host = deps.hub.isHub(deps.setup.connection()?.serverUrl) ||
                    deps.remote.hasLocalCalroliaFunnel()
                // Any exception from these checks or from disableRemote gives null as well.
                if (host) deps.remote.disableRemote() else null
            }.getOrNull()
        }
    }
    val turnOffWarning = remember { mutableStateOf<String?>(null) }

    val watchSyncLastAt = deps.watchSync.lastSyncedAtMs.collectAsState()
    val watchSyncConfigured = remember { mutableStateOf(false) }
    val watchSyncNowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // While Settings is open, refresh the clock used for the "last synced" label every 30 seconds.
    LaunchedEffect(current) {
        if (current !is Nav.Settings) return@LaunchedEffect
        // Watch state syncs once the away-from-home account exists.
        watchSyncConfigured.value = runCatching { deps.prefs.scopedRemoteUser() != null }.getOrDefault(false)
        // The loop ends only when current changes, because that cancels the effect; leaving
        // Settings therefore stops the clock.
        while (true) {
            watchSyncNowMs.value = System.currentTimeMillis()
            delay(30_000)
        }
    }

    val settingsScopeError = remember { mutableStateOf<String?>(null) }
    val settingsScopeResetKey = remember { mutableStateOf(0) }
    // The Mutex and the latest-reachable holder are remembered here so that DesktopAppContent gets
    // the same instances on every recomposition.
    val scopeSync = remember { Mutex() }
    val latestReachable = remember { AtomicReference<Set<String>?>(null) }
    val settingsDeleteError = remember { mutableStateOf<String?>(null) }
    // A delete error clears itself after six seconds.
    LaunchedEffect(settingsDeleteError.value) {
        if (settingsDeleteError.value != null) {
            delay(6000)
            settingsDeleteError.value = null
        }
    }

    val focusManager = LocalFocusManager.current
    // Transparent 1x1 cursor used while the pointer is idle.
    val blankCursor = remember {
        val img = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        // A new TYPE_INT_ARGB image starts fully transparent, and its hotspot sits at the single
        // pixel.
        PointerIcon(Toolkit.getDefaultToolkit().createCustomCursor(img, Point(0, 0), "calrolia-blank"))
    }
    val cursorHidden = remember { mutableStateOf(false) }
    // Hide the pointer once it hasn't moved for two seconds.
    LaunchedEffect(Unit) {
        // Polling every 500 ms means the pointer hides between 2 and 2.5 seconds after its last
        // move, and it shows again on the first poll after it moves.
        while (true) {
            delay(500)
            cursorHidden.value = !PointerActivity.movedWithin(2000)
        }
    }

    CalroliaTheme {
        // The install button goes through pressUpdateInstall with the remembered UpdateInstall,
        // and the status shown comes from that object's own status.
        DesktopAppContent(
            blankCursor = blankCursor,
            current = current,
            focusManager = focusManager,
            onOpenSettings = onOpenSettings,
            cursorHidden = cursorHidden,
            onBack = onBack,
            appScope = appScope,
            isWindowFullscreen = isWindowFullscreen,
            onToggleWindowFullscreen = onToggleWindowFullscreen,
            onPlay = onPlay,
            onOpenDetail = onOpenDetail,
            menuLibraries = menuLibraries,
            browseCategoryId = browseCategoryId,
            browseDrill = browseDrill,
            browseRestoreId = browseRestoreId,
            browseLandOnSidebar = browseLandOnSidebar,
            onPreviewCategory = onPreviewCategory,
            onDrillInto = onDrillInto,
            onDrillPop = onDrillPop,
            onOpenLeaf = onOpenLeaf,
            onOpenPhoto = onOpenPhoto,
            onRead = onRead,
            onOpenNowPlaying = onOpenNowPlaying,
            onQuit = onQuit,
            homeMenu = homeMenu,
            onOpenBrowse = onOpenBrowse,
            onOpenHouseholdMembers = onOpenHouseholdMembers,
            onOpenProfiles = onOpenProfiles,
            onOpenImportPurchases = onOpenImportPurchases,
            onOpenDownloads = onOpenDownloads,
            tearDownRemoteIfHub = tearDownRemoteIfHub,
            installUpdate = { pressUpdateInstall(updateInstall, updateAvailable) },
            libraries = libraries,
            latestReachable = latestReachable,
            scopeSync = scopeSync,
            onResetToHome = onResetToHome,
            onOpenLicenses = onOpenLicenses,
            homeState = homeState,
            homeAttempt = homeAttempt,
            settingsServer = settingsServer,
            settingsUser = settingsUser,
            settingsReachable = settingsReachable,
            settingsCloseToTray = settingsCloseToTray,
            awayEntry = awayEntry,
            showSettingsPair = showSettingsPair,
            settingsSignedIn = settingsSignedIn,
            remoteIsOn = remoteIsOn,
            turnOffWarning = turnOffWarning,
            updateAvailable = updateAvailable,
            updateStatus = updateInstall.status,
            remoteBadge = remoteBadge,
            watchSyncConfigured = watchSyncConfigured,
            watchSyncLastAt = watchSyncLastAt,
            watchSyncNowMs = watchSyncNowMs,
            settingsScopeError = settingsScopeError,
            settingsScopeResetKey = settingsScopeResetKey,
            showWizard = showWizard,
            showRemote = showRemote,
            remotePairOnly = remotePairOnly,
            settingsDeleteError = settingsDeleteError,
            minSplashDone = minSplashDone,
        )
    }
}
