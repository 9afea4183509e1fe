/*
 * Builds the desktop app's root UI: one undecorated window, plus a tray icon and a
 * quit-confirmation dialog when needed, all driven by Compose state held inside a single
 * application-scoped lambda. Navigation is a back stack of Nav entries, and its last entry is the
 * destination passed to CalroliaDesktopApp, along with separate state for the browse category, the
 * opened folder path and the item to restore. Every close path goes through requestClose, which
 * picks hiding to the tray, asking before quitting, or exiting. That choice depends on a
 * preference flow and a once-a-minute check of deps.watchSync. F11 and the title bar toggle
 * between floating and maximized, which also switches the window chrome.
 */
package com.calrolia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import com.calrolia.tv.designsystem.CalroliaTheme
import com.calrolia.tv.library.FolderEntry

import java.awt.GraphicsEnvironment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal object `ComposableSingletons$MainKt` {
    /**
     * Runs in ApplicationScope so that the tray, the dialog and the close logic can all call
     * exitApplication. Every piece of state below is remembered for the life of the application
     * composition.
     */
    internal val `lambda$1734067254`: @Composable ApplicationScope.() -> Unit = {
        val application = this
        var browseCategoryId by remember {
            // Stays as initialised until a startup route, onBrowse or onBrowseTab assigns a
            // category.
            mutableStateOf("")
        }
        val browseDrill = remember {
            // Path of folders opened inside the current browse category. It is cleared on every
            // category change and on Home, and onBrowseNavigateUp pops it.
            mutableStateListOf<FolderEntry>()
        }
        var browseRestoreId by remember {
            // Id of the item opened from browse through onDetailOpened, handed back to the browse
            // screen. It resets to null whenever the category changes.
            mutableStateOf<String?>(null)
        }
        val backStack = remember {
            // Home is always the bottom entry, and back refuses to pop it. The stack is therefore
            // never empty and backStack.last() below is always valid.
            val list = mutableStateListOf<Nav>(Nav.Home)
            // Environment variables seed the starting stack in a fixed order: Browse, then Detail,
            // then Player on top. For example, with CALROLIA_DEV_DETAIL_ID=abc and
            // CALROLIA_DEV_AUTOPLAY_ID=abc the stack becomes Home, Detail(abc), Player(abc, 0), so
            // Back from the player lands on the detail screen.
            val browseRoute = System.getenv("CALROLIA_DEV_BROWSE_ID")
                ?: if (System.getenv("CALROLIA_DEV_CW") != null) "__resume__" else null
            // CALROLIA_DEV_BROWSE_ID takes precedence over CALROLIA_DEV_CW. Either one also sets
            // the category, and this assignment runs once because it sits inside the remember
            // block.
            if (browseRoute != null) {
                browseCategoryId = browseRoute
                list += Nav.Browse
            }
            System.getenv("CALROLIA_DEV_DETAIL_ID")?.let { list += Nav.Detail(it) }
            System.getenv("CALROLIA_DEV_AUTOPLAY_ID")?.let { id ->
                val pos = System.getenv("CALROLIA_DEV_AUTOPLAY_POS_MS")
                    ?.toLongOrNull() ?: 0L
                list += Nav.Player(id, pos)
            }
            list
        }

        fun back(): Boolean = if (backStack.size > 1) {
            backStack.removeAt(backStack.lastIndex)
            true
        } else {
            false
        }
        val desktopScreen = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .maximumWindowBounds
        val windowState = rememberWindowState(
            placement = WindowPlacement.Maximized,
            isMinimized = false,
            position = WindowPosition(
                desktopScreen.x.dp,
                desktopScreen.y.dp
            ),
            size = DpSize(
                desktopScreen.width.dp,
                desktopScreen.height.dp
            )
        )
        var windowVisible by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { windowVisible = true }
        LaunchedEffect(Unit) {
            // The Unit key makes these start calls run once, not on every recomposition.
            deps.autoEnable.start()
            deps.watchSync.start()
        }
        val appLifetimeScope = remember {
            // SupervisorJob stops one failed save from cancelling the scope. Because the scope is
            // plain remembered state, work launched from the quit dialog keeps running after the
            // dialog leaves composition.
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        }
        val trayState = rememberTrayState()
        val closeToTray by deps.prefs.closeToTrayFlow
            .collectAsState(
                initial = false
            )
        var quitWarningSilenced by remember { mutableStateOf(false) }
        var isHubHere by remember { mutableStateOf(false) }
        var showQuitWarning by remember { mutableStateOf(false) }
        var dontAskAgain by remember { mutableStateOf(false) }
        var explainedTray by remember { mutableStateOf(false) }

        fun hideToTray() {
            // Only the window is hidden; the application and its tray icon keep running. The
            // notification goes out at most once per run, since explainedTray is not persisted.
            windowVisible = false
            if (!explainedTray) {
                explainedTray = true
                trayState.sendNotification(
                    Notification(
                        "Calrolia is still running",
                        "Reopen it from the tray icon, or choose Quit there to stop it completely.",
                        Notification.Type.Info
                    )
                )
            }
        }

        fun requestClose() {
            when {
                // The order matters. Anyone who chose close-to-tray never sees the warning.
                // Without tray support, close-to-tray falls through to the warning check, and then
                // to exit.
                closeToTray && isTraySupported -> hideToTray()
                isHubHere && !quitWarningSilenced -> showQuitWarning = true
                else -> application.exitApplication()
            }
        }

        LaunchedEffect(Unit) {
            // A failure while reading the preference counts as not silenced, so the warning can
            // still appear.
            quitWarningSilenced = runCatching {
                deps.prefs.quitWarningSilenced()
            }.getOrDefault(false)
            // Re-check every minute whether watch-state sync is configured
            while (true) {
                // Errors count as not configured, which lets a close proceed without the warning.
                isHubHere =
                    runCatching { deps.watchSync.isConfigured() }.getOrDefault(false)
                delay(60_000)
            }
        }
        if (isTraySupported && (closeToTray || !windowVisible)) {
            // The tray icon is shown while close-to-tray is on, and also whenever the window is
            // hidden. With tray support, a hidden window therefore always has a way back.
            val iconPath: String = "calrolia-window-icon.png"
            val painter = painterResource(iconPath)
            Tray(
                icon = painter,
                state = trayState,
                tooltip = "Calrolia",
                onAction = { windowVisible = true },
                menu = {
                    Item("Open Calrolia", onClick = { windowVisible = true })
                    Item("Quit Calrolia", onClick = { application.exitApplication() })
                }
            )
        }
        if (showQuitWarning) {
            // The dialog is composed only while showQuitWarning is true, so Cancel, the close box
            // or Run in background each remove it.
            val quitDialogState =
                rememberDialogState(size = DpSize(560.dp, 320.dp))
            DialogWindow(
                onCloseRequest = { showQuitWarning = false },
                state = quitDialogState,
                title = "Quit Calrolia?"
            ) {
                CalroliaTheme {
                    QuitWarningDialogContent(
                        traySupported = isTraySupported,
                        dontAskAgain = dontAskAgain,
                        onDontAskAgainChange = { dontAskAgain = it },
                        onQuit = {
                            if (dontAskAgain) {
                                // The save is awaited before exitApplication so the choice is
                                // stored before shutdown. A failed save is swallowed and the app
                                // still quits.
                                runBlocking {
                                    runCatching {
                                        deps.prefs.saveQuitWarningSilenced(true)
                                    }
                                }
                            }
                            application.exitApplication()
                        },
                        onRunInBackground = {
                            showQuitWarning = false
                            appLifetimeScope.launch {
                                // Saving close-to-tray makes later close requests hide straight to
                                // the tray. The window hides at once, without waiting for the
                                // save.
                                runCatching { deps.prefs.saveCloseToTray(true) }
                            }
                            hideToTray()
                        },
                        onCancel = { showQuitWarning = false }
                    )
                }
            }
        }
        val iconPath: String = "calrolia-window-icon.png"
        val painter = painterResource(iconPath)
        val windowTitle = "Calrolia"
        Window(
            onCloseRequest = { requestClose() },
            state = windowState,
            visible = windowVisible,
            title = windowTitle,
            icon = painter,
            undecorated = true,
            transparent = false,
            resizable = true,
            enabled = true,
            focusable = true,
            alwaysOnTop = false,
            onKeyEvent = { event: KeyEvent ->
                when {
                    // Floating becomes maximized, and any other placement, including fullscreen,
                    // becomes floating.
                    event.type == KeyEventType.KeyDown && event.key == Key.F11 -> {
                        windowState.placement = when (windowState.placement) {
                            WindowPlacement.Floating -> WindowPlacement.Maximized
                            else -> WindowPlacement.Floating
                        }
                        true
                    }
                    // Only KeyDown is matched, so a key's release does not trigger a second pop.
                    event.type == KeyEventType.KeyDown &&
                        (event.key == Key.Escape || event.key == Key.Backspace) -> back()
                    else -> false
                }
            }
        ) {
            // Floating counts as windowed. The window is undecorated, so only then are the custom
            // border and title bar drawn; other placements get full-bleed content and a floating
            // close button.
            val windowed =
                windowState.placement == WindowPlacement.Floating
            val rootModifier = if (windowed) {
                calroliaWindowBorder(Modifier.fillMaxSize())
            } else {
                Modifier.fillMaxSize()
            }
            Column(
                modifier = rootModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (windowed) {
                    CalroliaTitleBar(
                        window = this@Window,
                        windowState = windowState,
                        onClose = { requestClose() }
                    )
                }
                // weight(1f) gives the content all the height left under the title bar.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Only the top entry is rendered; the entries beneath it exist solely for back
                    // navigation.
                    CalroliaDesktopApp(
                        destination = backStack.last(),
                        browseCategoryId = browseCategoryId,
                        browseDrill = browseDrill,
                        browseRestoreId = browseRestoreId,
                        onBrowse = { id ->
                            browseCategoryId = id
                            browseDrill.clear()
                            browseRestoreId = null
                            if (backStack.last() !is Nav.Browse) {
                                // Pushed only when not already on top, so repeated category picks
                                // don't stack duplicate Browse entries. Settings and Licenses
                                // follow the same rule.
                                backStack += Nav.Browse
                            }
                        },
                        onSettings = {
                            if (backStack.last() !is Nav.Settings) {
                                backStack += Nav.Settings
                            }
                        },
                        onLicenses = {
                            if (backStack.last() !is Nav.Licenses) {
                                backStack += Nav.Licenses
                            }
                        },
                        onHome = {
                            browseDrill.clear()
                            backStack.clear()
                            backStack += Nav.Home
                        },
                        onBrowseTab = { id ->
                            browseCategoryId = id
                            browseDrill.clear()
                            browseRestoreId = null
                        },
                        onBrowseDrillInto = { folder ->
                            browseDrill += folder
                        },
                        onBrowseNavigateUp = {
                            if (browseDrill.isNotEmpty()) {
                                // The guard makes navigating up at the category root a no-op
                                // instead of an index error.
                                browseDrill.removeAt(browseDrill.lastIndex)
                            }
                        },
                        onDetail = { id -> backStack += Nav.Detail(id) },
                        onDetailOpened = { id ->
                            browseRestoreId = id
                            backStack += Nav.Detail(id)
                        },
                        onPlay = { id, pos -> backStack += Nav.Player(id, pos) },
                        onBack = { back() },
                        fullscreen = !windowed,
                        onToggleFullscreen = {
                            windowState.placement =
                                if (windowState.placement == WindowPlacement.Floating) {
                                    // Same toggle as F11: floating goes to maximized, and anything
                                    // else goes to floating.
                                    WindowPlacement.Maximized
                                } else {
                                    WindowPlacement.Floating
                                }
                        }
                    )
                    if (!windowed) {
                        // The title bar and its close control are hidden when not floating, so
                        // this button stands in for them. It routes through requestClose like
                        // every other close path.
                        FullscreenCloseButton(
                            onClose = { requestClose() },
                            modifier = Modifier.align(Alignment.TopEnd)
                        )
                    }
                }
            }
        }
    }
}
