package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import com.calrolia.desktop.remote.AwayFromHomeEntry
import com.calrolia.desktop.remote.DisableRemoteOutcome
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.awayFromHomeEntry
import com.calrolia.desktop.update.DesktopUpdater
import com.calrolia.desktop.update.DownloadResult
import com.calrolia.desktop.update.UpdateCheck
import com.calrolia.desktop.update.WindowsRelease
import com.calrolia.tv.designsystem.CalroliaTheme
import com.calrolia.tv.designsystem.PointerActivity
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.Library
import com.calrolia.tv.ui.placeholder.DisplayPrefs
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * The property is only set when the app runs from a jpackage build; elsewhere the version falls
 * back to "0.0.0", and that value is what the update check compares against.
 */
private val appVersion: String = System.getProperty("jpackage.app-version") ?: "0.0.0"

@Composable
fun CalroliaDesktopApp(
    current: Nav,
    browseCategoryId: String?,
    browseDrill: List<FolderEntry>?,
    browseRestoreId: String?,
    onOpenBrowse: (categoryId: String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenLicenses: () -> Unit,
    onResetToHome: () -> Unit,
    onPreviewCategory: (categoryId: String) -> Unit,
    onDrillInto: (FolderEntry) -> Unit,
    onDrillPop: () -> Unit,
    onOpenDetail: (leafId: String) -> Unit,
    onOpenLeaf: (leafId: String) -> Unit,
    onPlay: (leafId: String, resumeMs: Long) -> Unit,
    onBack: () -> Unit,
    isWindowFullscreen: Boolean,
    onToggleWindowFullscreen: () -> Unit,
) {
    // Null until the first-launch check below resolves.
    val showWizard = remember { mutableStateOf<Boolean?>(null) }
    // "I already have a remote" pairing inside the wizard.
    val showPair = remember { mutableStateOf(false) }
    // Decides whether setup is needed and loads the personal-video preview preference.
    LaunchedEffect(Unit) {
        // The reset runs before the check on the next line, so hasUsableConnection already sees
        // the cleared setup and the wizard opens.
        if (System.getenv("CALROLIA_DEV_RESET") != null) deps.setup.clearSetup()
        // CALROLIA_DEV_WIZARD forces the wizard even when a usable connection exists.
        showWizard.value = System.getenv("CALROLIA_DEV_WIZARD") != null ||
            !deps.setup.hasUsableConnection()
        DisplayPrefs.setPersonalVideoPreviews(deps.prefs.personalVideoPreviews())
    }
    // "!= false" covers both null (still resolving) and true, so the home UI is never composed
    // before the check finishes.
    if (showWizard.value != false) {
        val wizardFocus = LocalFocusManager.current
        CalroliaTheme {
            // Still resolving: nothing to show yet.
            if (showWizard.value == null) return@CalroliaTheme
            if (showPair.value) {
                RemotePairingScreen(
                    pairWith = deps.remote::pairWith,
                    onPaired = { showPair.value = false; showWizard.value = false },
                    onCancel = { showPair.value = false },
                )
            } else SetupWizardScreen(
                detectHub = deps.hub::detect,
                isHubReachable = deps.hub::isReachable,
                hubProber = deps.hub,
                hubDiscoverer = deps.hub,
                renameLibrary = deps.media::renameLibrary,
                resolveFunnelUrl = deps.remote::findLocalCalroliaFunnel,
                prefs = deps.prefs,
                initialServerUrl = System.getenv("CALROLIA_DEV_PREFILL_URL"),
                detectServers = deps.discovery::discover,
                iAlreadyHaveARemote = { showPair.value = true },
                connect = { url, user, pass, token ->
                    deps.setup.setup(url, user, pass, token).map { }
                },
                previews = deps.setup,
                loadSetupLibraries = {
                    // getOrThrow, not getOrNull: a failed listing must surface its real
                    // error in the wizard instead of collapsing to "no libraries".
                    runCatching {
                        // getOrThrow inside runCatching sends a listing failure to onFailure
                        // below.
                        val libs = deps.setup.catalogueLibraries().getOrThrow()
                        com.calrolia.tv.setup.SetupWizardLibraries(libs, deps.setup.rankingSet())
                    }.fold(
                        onSuccess = { com.calrolia.tv.data.Loaded.Ok(it) },
                        onFailure = { com.calrolia.tv.data.Loaded.Failed(it.message ?: "Could not load your libraries.") },
                    )
                },
                setShowInBrowse = deps.media::setShowInBrowse,
                autoEnableRemote = {
                    when (deps.remote.enableRemote()) {
                        // Only Live counts as success; NotAvailable and Failed both report false
                        // to the wizard.
                        RemoteEnableController.EnableOutcome.Live -> true
                        RemoteEnableController.EnableOutcome.NotAvailable -> false
                        is RemoteEnableController.EnableOutcome.Failed -> false
                    }
                },
                onDone = { showWizard.value = false },
            )
        }
        // Everything below, including the guard refresh, home loading and update check, first runs
        // after the wizard closes, and its remembered state is created fresh at that point.
        return
    }

    // CALROLIA_DEV_REMOTE launches straight into the remote-access screen.
    val showRemote = remember { mutableStateOf(System.getenv("CALROLIA_DEV_REMOTE") != null) }
    // The environment variable is read only on the first composition past the wizard; after onDone
    // the flag stays false.
    if (showRemote.value) {
        CalroliaTheme {
            com.calrolia.desktop.remote.RemoteAccessScreen(
                setRemoteAccess = { enabled -> if (enabled) deps.remote.enableRemote() else deps.remote.disableRemote() },
                signIn = deps.accounts::signIn,
                linkAccount = deps.accounts::linkAccount,
                signedIn = deps.accounts::state,
                onDone = { showRemote.value = false },
            )
        }
        return
    }

    // Pairing another remote from Settings; closing it always returns to Settings.
    val showSettingsPair = remember { mutableStateOf(false) }
    // This check comes before the main UI, so while pairing runs none of the effects below are
    // composed.
    if (showSettingsPair.value) {
        CalroliaTheme {
            RemotePairingScreen(
                pairWith = deps.remote::pairWith,
                onPaired = { showSettingsPair.value = false },
                onCancel = { showSettingsPair.value = false },
            )
        }
        return
    }

    // SupervisorJob lets one failed child fail without cancelling the other jobs launched in this
    // scope.
    val appScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    val settingsCloseToTray = deps.prefs.closeToTrayFlow.collectAsState(false)

    LaunchedEffect(Unit) {
        // A failed refresh is ignored and does not block the home screen.
        runCatching { deps.guard.refresh() }
    }

    // Keyed on a retry counter so a failed load can be retried.
    val homeState = remember { mutableStateOf<HomeState>(HomeState.Loading) }
    val homeAttempt = remember { mutableStateOf(0) }
    // Incrementing homeAttempt cancels any load in progress and starts a new one from Loading.
    LaunchedEffect(homeAttempt.value) {
        homeState.value = HomeState.Loading
        // A transport failure doesn't block loading the libraries.
        runCatching { deps.transport.start() }
        // The libraries call is attempted whether or not the transport start above succeeded.
        val result = runCatching { deps.media.libraries() }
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
        // snapshotFlow emits on each focus change. On focus loss, remoteTap.releaseAll runs before
        // the new focus flag is published.
        snapshotFlow { windowInfo.isWindowFocused }.collect { focused ->
            if (!focused) {
                deps.remoteTap.releaseAll()
            }
            DisplayPrefs.setWindowFocused(focused)
        }
    }

    val remoteBadge = deps.autoEnable.badge.collectAsState()

    // The splash stays up for at least 2.8 seconds.
    val minSplashDone = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // This is a minimum time; the splash may stay up longer.
        delay(2800)
        minSplashDone.value = true
    }

    val libraries = (homeState.value as? HomeState.Ready)?.libraries ?: emptyList()
    // Resume is appended only when at least one library exists, so an empty library list gives an
    // empty menu.
    val menuLibraries = if (libraries.isEmpty()) libraries
    else libraries + Library("__resume__", "Resume", "resume")
    // While loading the menu is empty. On an error only Reconnect and Settings are offered,
    // identified by their "__" ids.
    val homeMenu = when (homeState.value) {
        is HomeState.Loading -> emptyList()
        is HomeState.Error -> listOf(
            Library("__reconnect__", "Reconnect", "reconnect"),
            Library("__settings__", "Settings", "settings"),
        )
        is HomeState.Ready -> menuLibraries + Library("__settings__", "Settings", "settings")
    }

    val settingsServer = remember { mutableStateOf<String?>(null) }
    val settingsUser = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // A failure reading the connection leaves the server null. currentUserName is not wrapped,
        // so its failure is not caught here.
        settingsServer.value = runCatching { deps.setup.connection()?.serverUrl }.getOrNull()
        settingsUser.value = deps.media.currentUserName()
    }

    val settingsSignedIn = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        deps.accounts.state.collect { state ->
            settingsSignedIn.value = state.isSignedIn
        }
    }

    val settingsReachable = remember { mutableStateOf<Set<String>>(emptySet()) }
    // This effect restarts on every navigation change but only fetches on Settings. Leaving
    // Settings keeps the last value, and a failed fetch clears it to empty.
    LaunchedEffect(current) {
        if (current !is Nav.Settings) return@LaunchedEffect
        settingsReachable.value = runCatching { deps.setup.reachableLibraries() }.getOrDefault(emptySet())
    }

    val awayEntry = remember { mutableStateOf(AwayFromHomeEntry.Hidden) }
    LaunchedEffect(current) {
        if (current !is Nav.Settings) return@LaunchedEffect
        // Any failure hides the away-from-home entry instead of showing a partial state.
        awayEntry.value = runCatching {
            val connected = deps.setup.connection() != null
            val hub = deps.hub.isHub(deps.setup.connection()?.serverUrl)
            awayFromHomeEntry(connected, hub, deps.prefs.remoteAccess() != null)
        }.getOrDefault(AwayFromHomeEntry.Hidden)
    }

    val remoteIsOn = remember { mutableStateOf(false) }
    // Keying on the signed-in flag as well re-checks remote status after a sign-in while Settings
    // is open.
    LaunchedEffect(current, settingsSignedIn.value) {
        if (current !is Nav.Settings) return@LaunchedEffect
        remoteIsOn.value = runCatching {
            deps.hub.isHub(deps.setup.connection()?.serverUrl) && deps.remote.isRemoteLive()
        }.getOrDefault(false)
    }

    val updateAvailable = remember { mutableStateOf<WindowsRelease?>(null) }
    val updateStatus = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        updateAvailable.value = (DesktopUpdater.check(appVersion) as? UpdateCheck.Available)?.release
    }
    val installUpdate: suspend () -> Unit = remember {
        suspend {
            // This does nothing when no update was found.
            val release = updateAvailable.value ?: return@suspend
            updateStatus.value = "Downloading ${release.version}..."
            when (val result = DesktopUpdater.downloadAndVerify(release)) {
                is DownloadResult.Verified -> {
                    // This message shows only while launchInstaller runs; its result replaces it
                    // right after.
                    updateStatus.value = "Verified. Starting the installer..."
                    updateStatus.value = if (DesktopUpdater.launchInstaller(result))
                        "The installer is running. Calrolia will restart when it finishes."
                    else
                        "Could not start the installer. Download it again from app.example/download."
                }
                is DownloadResult.HashMismatch -> updateStatus.value =
                    "The download did not match its published checksum, so it was discarded. Nothing was installed. Try again, or download from app.example/download."
                is DownloadResult.Failed -> updateStatus.value =
                    "The update could not be downloaded (${result.message})."
            }
        }
    }

    // Turns remote access off when this machine hosts it; null when there was nothing to
    // turn off or the attempt failed.
    val tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome? = remember {
        suspend {
            runCatching {
                val host = deps.hub.isHub(deps.setup.connection()?.serverUrl) ||
                    deps.remote.hasLocalCalroliaFunnel()
                // Null here means this machine is neither the hub nor running a local funnel, so
                // there was nothing to disable.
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
        watchSyncConfigured.value = runCatching { deps.watchSync.isConfigured() }.getOrDefault(false)
        // The loop only ends when `current` changes, which cancels this effect. For example,
        // opening Settings and leaving after 70 s gives three refreshes, at 0, 30 and 60 s.
        while (true) {
            watchSyncNowMs.value = System.currentTimeMillis()
            delay(30_000)
        }
    }

    val settingsScopeError = remember { mutableStateOf<String?>(null) }
    val settingsScopeResetKey = remember { mutableStateOf(0) }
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
        // A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent.
        val img = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
        PointerIcon(Toolkit.getDefaultToolkit().createCustomCursor(img, Point(0, 0), "calrolia-blank"))
    }
    val cursorHidden = remember { mutableStateOf(false) }
    // Hide the pointer once it hasn't moved for two seconds.
    LaunchedEffect(Unit) {
        // Because it is sampled every 500 ms, the pointer hides between 2.0 and 2.5 s after its
        // last movement.
        while (true) {
            delay(500)
            cursorHidden.value = !PointerActivity.movedWithin(2000)
        }
    }

    CalroliaTheme {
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
            onPreviewCategory = onPreviewCategory,
            onDrillInto = onDrillInto,
            onDrillPop = onDrillPop,
            onOpenLeaf = onOpenLeaf,
            homeMenu = homeMenu,
            onOpenBrowse = onOpenBrowse,
            tearDownRemoteIfHub = tearDownRemoteIfHub,
            installUpdate = installUpdate,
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
            updateStatus = updateStatus,
            remoteBadge = remoteBadge,
            watchSyncConfigured = watchSyncConfigured,
            watchSyncLastAt = watchSyncLastAt,
            watchSyncNowMs = watchSyncNowMs,
            settingsScopeError = settingsScopeError,
            settingsScopeResetKey = settingsScopeResetKey,
            showWizard = showWizard,
            showRemote = showRemote,
            settingsDeleteError = settingsDeleteError,
            minSplashDone = minSplashDone,
        )
    }
}
