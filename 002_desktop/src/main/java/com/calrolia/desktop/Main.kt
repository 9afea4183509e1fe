package com.calrolia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.desktop.remote.AutoEnableController
import com.calrolia.desktop.remote.DesktopTransportMonitor
import com.calrolia.desktop.remote.HubDetector
import com.calrolia.desktop.remote.RemoteConfig
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteJoinController
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.JellyfinClientProvider
import com.calrolia.tv.data.JellyfinPlaybackRepository
import com.calrolia.tv.data.LibraryScopeRepository
import com.calrolia.tv.data.MediaRepository
import com.calrolia.tv.data.PlaybackProfiles
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.setup.SetupController
import com.calrolia.tv.sync.WatchStateBaselineStore
import com.calrolia.tv.sync.WatchStateSyncEngine
import io.sentry.Sentry
import java.io.File
import javax.swing.JFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okio.Path.Companion.toPath
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.JellyfinOptions
import org.jellyfin.sdk.model.ClientInfo

// Set by the packaged build; falls back to a dev placeholder when run from source.
private val appVersion = System.getProperty("jpackage.app-version") ?: "0.1.0 (dev)"

// Desktop dependency root, built on first use.
private val deps: DesktopDeps by lazy { buildDeps() }

// Reserved ids, chosen so they can't clash with real item ids.
private const val RESUME_ID = "__resume__"
private const val RECONNECT_ID = "__reconnect__"
private const val SETTINGS_ID = "__settings__"

private fun buildDeps(): DesktopDeps {
    val jellyfin = Jellyfin(
        JellyfinOptions.Builder().apply {
            setClientInfo(ClientInfo("Calrolia", appVersion))
        }.build(),
    )

    // Jellyfin session tokens and app prefs are persisted in one preferences-pb file.
    val dir = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "Calrolia")
        .also { it.mkdirs() }
    // DataStore allows only one active instance per file in a process. Building deps lazily keeps
    // this to a single creation.
    val dataStore = PreferenceDataStoreFactory.createWithPath(
        produceFile = { dir.resolve("calrolia.preferences_pb").absolutePath.toPath() },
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
    val controlPlane = ControlPlaneClient(com.calrolia.desktop.remote.RemoteConfig.CONTROL_PLANE_URL)

    // The lambda reads the first value of account state on every call, so entitlement changes
    // after startup are seen without rebuilding the provider. This is why the account store has to
    // exist before the provider.
    val provider = JellyfinClientProvider(jellyfin, prefs, classifier) {
        accountStore.state.first().entitled
    }
    val scope = LibraryScopeRepository(provider)
    val setupController = SetupController(jellyfin, prefs, scope)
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
    // This must be built after the sync engine, because connecting waits on syncAwaitingTurn
    // through this lambda.
    val remoteEnable = RemoteEnableController(
        client = controlPlane, accountStore = accountStore,
        scope = scope, setupController = setupController,
        syncWatchStateForConnect = { watchStateSync.syncAwaitingTurn() },
    )
    val transport = DesktopTransportMonitor(classifier, prefs, provider, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    val join = RemoteJoinController(controlPlane, accountStore, setupController, provider)
    // This wraps the remote-enable controller, so it has to come after it.
    val autoEnable = AutoEnableController(remoteEnable, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    return DesktopDeps(
        media = MediaRepository(provider),
        playback = JellyfinPlaybackRepository(provider, classifier, PlaybackProfiles.desktop()),
        setup = setupController,
        remoteEnable = remoteEnable,
        prefs = prefs,
        entitlementGuard = EntitlementGuard(controlPlane, accountStore, provider),
        accountStore = accountStore,
        controlPlane = controlPlane,
        transport = transport,
        join = join,
        autoEnable = autoEnable,
        hubDetector = HubDetector(),
        watchStateSync = watchStateSync,
    )
}

fun main() {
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
    // The application block keeps the main thread until the app exits, so any setup has to happen
    // before this call.
    runCalroliaApp()
}

private fun runCalroliaApp() = application {
    // Width and height apply when the window leaves the maximized placement.
    val windowState = rememberWindowState(
        width = 1280.dp,
        height = 720.dp,
        placement = WindowPlacement.Maximized,
    )
    Window(
        onCloseRequest = ::exitApplication,
        title = "Calrolia",
        state = windowState,
    ) {
        // Install the native menu bar once on the AWT frame.
        LaunchedEffect(Unit) {
            // The cast only succeeds when the window is a JFrame. Otherwise nothing is installed
            // and only the log lines run.
            val existing = (window as? JFrame)?.jMenuBar
            println(
                "⟶ Native menu bar install attempt: " +
                    "window is Frame=${this@Window.window is JFrame}, " +
                    "existing jMenuBar present=${existing != null}",
            )
            // A null menu bar leaves whatever jMenuBar the frame already has.
            val menuBar = desktopMenuBar()
            (this@Window.window as? JFrame)?.let { awtFrame ->
                if (menuBar != null) awtFrame.jMenuBar = menuBar
                println("⟸ Native menu bar installed: title=${awtFrame.title}, jMenuBar=${awtFrame.jMenuBar}")
            }
        }

        val snackbarHostState = remember { SnackbarHostState() }
        // The first read of the lazy deps runs buildDeps during the first composition. Holding it
        // in a local makes every consumer below use the same instance.
        val currentDeps = deps

        CompositionLocalProvider(
            // Shared event bus, so all UI consumers see the same instance via LocalRemoteEventBus.current.
            LocalRemoteEventBus provides currentDeps.remoteEventBus,
        ) {
        // Falls back to the Material 3 default typography when the desktop fonts can't be loaded.
        val desktopTypography = rememberDesktopTypography()
        MaterialTheme(colorScheme = CalroliaColors, typography = desktopTypography ?: androidx.compose.material3.Typography()) {
            // The menu bar is installed on the AWT frame above, so none is passed to App.
            Box(modifier = Modifier.fillMaxSize()) {
                App(desktopDeps = currentDeps, isDesktop = true, menuBar = null)
                // Global pipe-mode status banner, overlaid over every screen so the
                // hub-unreachable state is surfaced app-wide.
                val transport by currentDeps.transport.state.collectAsState()
                val pipeStatus by currentDeps.remoteEnable.pipeStatus.collectAsState()
                // The retry coroutines are tied to this composition and are cancelled when it
                // leaves.
                val scope = androidx.compose.runtime.rememberCoroutineScope()
                PipeModeStatusBanner(
                    transport = transport,
                    pipeStatus = pipeStatus,
                    onRetry = { scope.launch { currentDeps.remoteEnable.retryReceiverConnect() } },
                    modifier = Modifier.align(androidx.compose.ui.Alignment.TopCenter),
                )
                // Toast overlaid near the bottom of the window, since there is no top-level Scaffold.
                androidx.compose.material3.SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter),
                )
            }
            // This shares the host state with the SnackbarHost in the Box, so its toasts appear at
            // the bottom centre.
            RemoteEnableToastHost(snackbarHostState = snackbarHostState)
        }
        } // closes outer CompositionLocalProvider
    }
}
