/*
 * Builds the desktop application: one composable body owns all shared UI state (back stack, browse
 * selection, window, tray and quit flags), starts the background loops, and wires the tray icon,
 * the quit-warning dialog and the main window to that state. Navigation is a SnapshotStateList of
 * Nav whose last entry is the screen on show; the open helpers push a screen only when it is not
 * already on top, and popBack never removes the root. The window's close request and the title-bar
 * and corner close buttons go through requestClose, which lets decideCloseAction choose between
 * hiding to the tray, warning first and quitting. The dialog and the tray menu then call
 * hideToTray or quitCalrolia. Flags travel as MutableState holders, read and written through small
 * helpers, so composables that read them recompose when a loop or callback changes them.
 */
package com.calrolia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.settings.SettingsNav
import com.calrolia.tv.setup.MigrateDetourState
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds the application's entry lambdas as fields plus every helper they use; all mutable state
 * lives in remember holders created by the application body and passed down as parameters.
 */
internal object ComposableSingletonsMainKt {
    // The application body and three composables of ComposableSingletons.kt under their compiled
    // names. They are plain composable lambdas: a compiled composableLambdaInstance cast to a
    // function type of more than two parameters fails Kotlin's arity check at run time.
    internal val `lambda$1734067254`: @Composable ApplicationScope.() -> Unit = { lambda1734067254Body(this) }

    /**
     * Assigned directly from the existing composable value rather than wrapped, so this field and
     * migrateFromPlexContent refer to the same function object; the next two fields work the same
     * way.
     */
    internal val `lambda$1755089660`: @Composable (MigrateDetourState, () -> kotlin.Unit) -> Unit = migrateFromPlexContent

    internal val `lambda$447176099`: @Composable (() -> kotlin.Unit) -> Unit = serverRescueContent

    internal val `lambda$449400681`: @Composable () -> Unit = tmdbLogo

    /**
     * The application: the back stack (with the CALROLIA_DEV_* start routes), the tray, the quit
     * warning and the undecorated main window (F11 toggles maximized/floating, Esc and Backspace go
     * back).
     */
    @Composable
    private fun lambda1734067254Body(application: ApplicationScope) {
        // Category the Browse screen shows; it stays null until a dev start route or openBrowse
        // sets it.
        val browseCategoryId = remember { mutableStateOf<String?>(null) }
        // Folder path opened inside the current category, outermost first; openBrowse and
        // resetToHome clear it, and the back-one-level callback removes its last entry.
        val browseDrill = remember { mutableStateListOf<FolderEntry>() }
        // Cleared by openBrowse; onPickCategory, onOpenBrowseItem and onOpenPhoto receive the
        // holder itself.
        val browseRestoreId = remember { mutableStateOf<String?>(null) }
        // In this file only openYourLibrary writes it, always setting it to true;
        // CalroliaDesktopApp receives only its current value.
        val browseLandOnSidebar = remember { mutableStateOf(false) }
        // Built once. It starts at Home, and the dev variables push Browse, Detail and Player on
        // top in that order, so the last one set is the first screen shown. Example: with
        // CALROLIA_DEV_DETAIL_ID=42 and CALROLIA_DEV_AUTOPLAY_ID=7 the stack is Home, Detail(42),
        // Player(7, 0), and Esc then returns to the detail.
        val backStack = remember {
            val list = mutableStateListOf<Nav>(Nav.Home)
            // CALROLIA_DEV_BROWSE_ID wins; only when it is unset does CALROLIA_DEV_CW, with any
            // value, select the "__resume__" id.
            val browseRoute = System.getenv("CALROLIA_DEV_BROWSE_ID")
                ?: if (System.getenv("CALROLIA_DEV_CW") != null) "__resume__" else null
            if (browseRoute != null) {
                writeBrowseCategoryId(browseCategoryId, browseRoute)
                list += Nav.Browse
            }
            System.getenv("CALROLIA_DEV_DETAIL_ID")?.let { list += Nav.Detail(it) }
            // The position variable is read only when an autoplay id is set; a missing or
            // non-numeric value such as "1m" becomes 0.
            System.getenv("CALROLIA_DEV_AUTOPLAY_ID")?.let { id ->
                val pos = System.getenv("CALROLIA_DEV_AUTOPLAY_POS_MS")
                    ?.toLongOrNull() ?: 0L
                list += Nav.Player(id, pos)
            }
            list
        }
        // The integer bounds are reused directly as dp values for the start position and size. For
        // example, bounds of 0, 0, 1920, 1040 give a 1920 by 1040 dp window at 0, 0.
        val desktopScreen = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .maximumWindowBounds
        // The window starts maximized; the position and size given here apply whenever the
        // placement becomes Floating.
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
        // Starts false and is set to true by the first effect after composition; false also stands
        // for "hidden to tray", which makes the tray icon appear.
        val windowVisible = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { writeWindowVisible(windowVisible, true) }
        // A Unit key runs this once for the life of the composition and never restarts it.
        LaunchedEffect(Unit) {
            deps.autoEnable.start()
            deps.watchSync.start()
        }
        // SupervisorJob keeps one failing child from cancelling the rest. Work launched here, such
        // as a preference save or an exposure retry, is not tied to a composable that may leave
        // the composition.
        val appLifetimeScope = remember {
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
        }
        val trayState = rememberTrayState()
        // Reads false until the preference flow first emits, so a close request before then acts
        // as if close-to-tray were off.
        val closeToTray = deps.prefs.closeToTrayFlow.collectAsState(initial = false)
        // These flags feed requestClose and the quit dialog; the minute loop below refreshes
        // serverIsHere and remoteIsOn.
        val warningSilenced = remember { mutableStateOf(false) }
        val serverIsHere = remember { mutableStateOf(false) }
        val remoteIsOn = remember { mutableStateOf(false) }
        val showQuitWarning = remember { mutableStateOf(false) }
        val dontAskAgain = remember { mutableStateOf(false) }
        val explainedTray = remember { mutableStateOf(false) }
        // This is a counter rather than a flag: each show request adds one, so a repeated request
        // still changes the value and re-runs the raise effect in mainWindowContent.
        val frontRequests = remember { mutableStateOf(0) }

        LaunchedEffect(Unit) {
            // Read once at start; if the read fails, the warning counts as not silenced, so the
            // dialog can still appear.
            writeWarningSilenced(warningSilenced, runCatching { deps.prefs.quitWarningSilenced() }.getOrDefault(false))
            // Re-check every minute whether this PC is the server and carries a live remote link.
            // A failing check counts as no, so close never shows the warning on an error.
            while (true) {
                // connection() may return null, in which case isHub receives a null URL.
                val hub = runCatching { deps.hub.isHub(deps.setup.connection()?.serverUrl) }.getOrDefault(false)
                writeServerIsHere(serverIsHere, hub)
                // The remote counts as on only when the link is live and this PC is either the hub
                // or has a local funnel. Because && short-circuits, hub=false with no funnel gives
                // false without calling isRemoteLive.
                writeRemoteIsOn(remoteIsOn, runCatching {
                    (hub || deps.remote.hasLocalCalroliaFunnel()) && deps.remote.isRemoteLive()
                }.getOrDefault(false))
                delay(60_000)
            }
        }
        LaunchedEffect(Unit) {
            // A second start of the app leaves a show request in the profile folder; it brings this
            // window back and to the front.
            val profileDir = DesktopPaths.profileDir()
            while (true) {
                // Polled once a second. Each request taken makes the window visible and bumps
                // frontRequests, for example from 0 to 1; the keyed effect in mainWindowContent
                // turns that change into toFront and requestFocus.
                if (HubInstance.takeShowRequest(profileDir)) {
                    writeWindowVisible(windowVisible, true)
                    writeFrontRequests(frontRequests, readFrontRequests(frontRequests) + 1)
                }
                delay(1_000)
            }
        }
        // A null detail maps to "", so an empty string means no notice is up.
        val exposureDetail = ExposureNotice.detail.map { it.orEmpty() }.collectAsState(initial = "")
        // Keyed on the detail text, so the ports are fetched again on every text change and reset
        // to an empty set when the text becomes empty. A failing lookup also gives an empty set,
        // and the ports become strings kept in returned order with duplicates dropped.
        val exposurePorts = produceState(emptySet<String>(), readExposureDetail(exposureDetail)) {
            // The ports are read only while a notice is up.
            value = if (readExposureDetail(exposureDetail).isEmpty()) emptySet() else {
                runCatching { deps.remote.localCalroliaFunnelPorts() }.getOrNull().orEmpty().mapTo(LinkedHashSet()) { it.toString() }
            }
        }
        // Retry runs the remote check again at once; whoever reported the notice clears it.
        val exposureRetry = remember { MutableBusy { deps.autoEnable.recheck() } }

        // The icon exists only while a tray is supported and either close-to-tray is on or the
        // window is hidden. For example, with close-to-tray off it appears after hideToTray and
        // disappears once Open shows the window again.
        if (isTraySupported && (readCloseToTray(closeToTray) || !readWindowVisible(windowVisible))) {
            application.Tray(
                icon = painterResource("calrolia-window-icon.png"),
                state = trayState,
                tooltip = "Calrolia",
                onAction = { writeWindowVisible(windowVisible, true) },
                menu = { lambda_1734067254_lambda_0_52(application, windowVisible) }
            )
        }
        // The dialog is a separate window, composed only while the flag is true; closing it
        // through the window frame just clears the flag, like Cancel.
        if (readShowQuitWarning(showQuitWarning)) {
            DialogWindow(
                onCloseRequest = { writeShowQuitWarning(showQuitWarning, false) },
                state = rememberDialogState(size = DpSize(560.dp, 320.dp)),
                title = "Quit Calrolia?"
            ) {
                QuitWarningDialog(
                    showQuitWarning, application, appLifetimeScope, trayState, serverIsHere,
                    remoteIsOn, dontAskAgain, windowVisible, explainedTray,
                )
            }
        }
        // The window is always composed and only its visible flag toggles, so its content keeps
        // its state while hidden to the tray.
        Window(
            onCloseRequest = {
                requestClose(closeToTray, warningSilenced, remoteIsOn, trayState, windowVisible, explainedTray, showQuitWarning, application)
            },
            state = windowState,
            visible = readWindowVisible(windowVisible),
            title = "Calrolia",
            icon = painterResource("calrolia-window-icon.png"),
            undecorated = true,
            onKeyEvent = { event: KeyEvent ->
                when {
                    // Only KeyDown events act, so the matching KeyUp is not handled here.
                    event.type == KeyEventType.KeyDown && event.key == Key.F11 -> {
                        toggleWindowFullscreen(windowState)
                        true
                    }
                    // The key is consumed only when popBack actually popped an entry.
                    event.type == KeyEventType.KeyDown &&
                        (event.key == Key.Escape || event.key == Key.Backspace) -> popBack(backStack)
                    else -> false
                }
            }
        ) {
            // On regaining focus the transport is foregrounded and the remote check re-runs.
            val windowInfo = LocalWindowInfo.current
            // Keyed on windowInfo, so collection restarts if that object changes; snapshotFlow
            // emits the focus flag's current value and then each change.
            LaunchedEffect(windowInfo) {
                snapshotFlow { windowInfo.isWindowFocused }.collect(FocusCollector)
            }
            // this is the main window's FrameWindowScope; the content needs it to raise the window
            // and to draw the title bar.
            mainWindowContent(
                windowState, frontRequests, closeToTray, trayState, application, backStack, browseDrill,
                appLifetimeScope, exposureRetry, browseCategoryId, browseRestoreId, browseLandOnSidebar,
                exposurePorts, exposureDetail, warningSilenced, remoteIsOn, windowVisible, explainedTray,
                showQuitWarning, this,
            )
        }
    }

    /**
     * Reading .value through these helpers during composition still registers the read, so callers
     * recompose when the holder changes.
     */
    private fun readBrowseCategoryId(browseCategoryId: MutableState<String?>): String? {
        return browseCategoryId.value
    }

    private fun writeBrowseCategoryId(browseCategoryId: MutableState<String?>, value: String?) {
        browseCategoryId.value = value
    }

    private fun readBrowseRestoreId(browseRestoreId: MutableState<String?>): String? {
        return browseRestoreId.value
    }

    private fun writeBrowseRestoreId(browseRestoreId: MutableState<String?>, value: String?) {
        browseRestoreId.value = value
    }

    private fun readBrowseLandOnSidebar(browseLandOnSidebar: MutableState<Boolean>): Boolean {
        return browseLandOnSidebar.value
    }

    private fun writeBrowseLandOnSidebar(browseLandOnSidebar: MutableState<Boolean>, value: Boolean) {
        browseLandOnSidebar.value = value
    }

    // Pops the top screen; returns false when only the root screen is left.
    internal fun popBack(backStack: SnapshotStateList<Nav>): Boolean {
        // The root entry is kept. For example, [Home, Browse] becomes [Home] and returns true,
        // while [Home] stays as it is and returns false, so the Esc or Backspace event is not
        // consumed; an empty stack also returns false.
        return if (backStack.size > 1) {
            backStack.removeAt(backStack.lastIndex)
            true
        } else {
            false
        }
    }

    /**
     * Switching category always starts at the category's top level: the drill is cleared and the
     * restore id dropped. Browse is pushed only when it is not already on top, so picking
     * categories while browsing does not stack Browse entries. The stack must not be empty, since
     * last() throws on an empty list; popBack and resetToHome always leave at least one entry.
     */
    internal fun openBrowse(browseDrill: SnapshotStateList<FolderEntry>, backStack: SnapshotStateList<Nav>, browseCategoryId: MutableState<String?>, browseRestoreId: MutableState<String?>, categoryId: String) {
        writeBrowseCategoryId(browseCategoryId, categoryId)
        browseDrill.clear()
        writeBrowseRestoreId(browseRestoreId, null)
        if (backStack.last() !is Nav.Browse) {
            backStack.add(Nav.Browse)
        }
    }

    /**
     * Same as openBrowse, except that browseLandOnSidebar is set to true first.
     */
    private fun openYourLibrary(browseLandOnSidebar: MutableState<Boolean>, browseDrill: SnapshotStateList<FolderEntry>, backStack: SnapshotStateList<Nav>, browseCategoryId: MutableState<String?>, browseRestoreId: MutableState<String?>, categoryId: String) {
        writeBrowseLandOnSidebar(browseLandOnSidebar, true)
        openBrowse(browseDrill, backStack, browseCategoryId, browseRestoreId, categoryId)
    }

    /**
     * resuming chooses SettingsNav.enter over SettingsNav.reset; the route is pushed only if
     * Settings is not already the top screen.
     */
    internal fun openSettings(backStack: SnapshotStateList<Nav>, resuming: Boolean = false) {
        if (resuming) {
            SettingsNav.enter()
        } else {
            SettingsNav.reset()
        }
        if (backStack.last() !is Nav.Settings) {
            backStack.add(Nav.Settings)
        }
    }

    /**
     * Like the other open helpers, the push is skipped when the same screen is already on top, so
     * a repeated click leaves a single entry.
     */
    private fun openLicenses(backStack: SnapshotStateList<Nav>) {
        if (backStack.last() !is Nav.Licenses) {
            backStack.add(Nav.Licenses)
        }
    }

    private fun openProfiles(backStack: SnapshotStateList<Nav>) {
        if (backStack.last() !is Nav.Profiles) {
            backStack.add(Nav.Profiles)
        }
    }

    private fun openHouseholdMembers(backStack: SnapshotStateList<Nav>) {
        if (backStack.last() !is Nav.HouseholdMembers) {
            backStack.add(Nav.HouseholdMembers)
        }
    }

    private fun openDownloads(backStack: SnapshotStateList<Nav>) {
        if (backStack.last() !is Nav.Downloads) {
            backStack.add(Nav.Downloads)
        }
    }

    private fun openImportPurchases(backStack: SnapshotStateList<Nav>) {
        if (backStack.last() !is Nav.ImportPurchases) {
            backStack.add(Nav.ImportPurchases)
        }
    }

    /**
     * Leaves exactly [Home] and an empty drill; browseCategoryId and browseRestoreId keep their
     * current values.
     */
    private fun resetToHome(browseDrill: SnapshotStateList<FolderEntry>, backStack: SnapshotStateList<Nav>) {
        browseDrill.clear()
        backStack.clear()
        backStack.add(Nav.Home)
    }

    // A floating window gets maximized; any other placement goes back to floating.
    private fun toggleWindowFullscreen(windowState: WindowState) {
        // Example: Maximized or Fullscreen both become Floating, and Floating becomes Maximized.
        windowState.placement = if (windowState.placement == WindowPlacement.Floating) WindowPlacement.Maximized else WindowPlacement.Floating
    }

    private fun readWindowVisible(windowVisible: MutableState<Boolean>): Boolean {
        return windowVisible.value
    }

    private fun writeWindowVisible(windowVisible: MutableState<Boolean>, value: Boolean) {
        windowVisible.value = value
    }

    private fun readFrontRequests(frontRequests: MutableState<Int>): Int {
        return frontRequests.value
    }

    private fun writeFrontRequests(frontRequests: MutableState<Int>, value: Int) {
        frontRequests.value = value
    }

    private fun readExposurePorts(exposurePorts: State<Set<String>>): Set<String> {
        return exposurePorts.value
    }

    private fun readExposureDetail(exposureDetail: State<String>): String {
        return exposureDetail.value
    }

    private fun readCloseToTray(closeToTray: State<Boolean>): Boolean {
        return closeToTray.value
    }

    private fun readWarningSilenced(warningSilenced: MutableState<Boolean>): Boolean {
        return warningSilenced.value
    }

    private fun writeWarningSilenced(warningSilenced: MutableState<Boolean>, value: Boolean) {
        warningSilenced.value = value
    }

    private fun readRemoteIsOn(remoteIsOn: MutableState<Boolean>): Boolean {
        return remoteIsOn.value
    }

    private fun writeRemoteIsOn(remoteIsOn: MutableState<Boolean>, value: Boolean) {
        remoteIsOn.value = value
    }

    private fun readServerIsHere(serverIsHere: MutableState<Boolean>): Boolean {
        return serverIsHere.value
    }

    private fun writeServerIsHere(serverIsHere: MutableState<Boolean>, value: Boolean) {
        serverIsHere.value = value
    }

    private fun readShowQuitWarning(showQuitWarning: MutableState<Boolean>): Boolean {
        return showQuitWarning.value
    }

    private fun writeShowQuitWarning(showQuitWarning: MutableState<Boolean>, value: Boolean) {
        showQuitWarning.value = value
    }

    private fun readDontAskAgain(dontAskAgain: MutableState<Boolean>): Boolean {
        return dontAskAgain.value
    }

    private fun writeDontAskAgain(dontAskAgain: MutableState<Boolean>, value: Boolean) {
        dontAskAgain.value = value
    }

    private fun readExplainedTray(explainedTray: MutableState<Boolean>): Boolean {
        return explainedTray.value
    }

    private fun writeExplainedTray(explainedTray: MutableState<Boolean>, value: Boolean) {
        explainedTray.value = value
    }

    // Hides the window; the first time, a tray notification explains that the app keeps running.
    private fun hideToTray(trayState: TrayState, windowVisible: MutableState<Boolean>, explainedTray: MutableState<Boolean>) {
        // explainedTray is set before the notification is sent, so the notice goes out at most
        // once per run even if hiding repeats; the flag lives only in a remember holder, so each
        // start of the app explains once.
        writeWindowVisible(windowVisible, false)
        if (!readExplainedTray(explainedTray)) {
            writeExplainedTray(explainedTray, true)
            trayState.sendNotification(Notification("Calrolia is still running", "Reopen it from the tray icon, or choose Quit there to stop it completely.", Notification.Type.Info))
        }
    }

    /** "Don't ask again" on Quit: closing quits from now on and the warning stays silenced. */
    internal suspend fun saveQuitChoice() {
        // Each save is wrapped on its own, so a failure in the first still lets the second run,
        // and neither failure is reported.
        runCatching { deps.prefs.saveCloseToTray(false) }
        runCatching { deps.prefs.saveQuitWarningSilenced(true) }
    }

    private fun quitCalrolia(applicationScope: ApplicationScope) {
        // Teardown runs before exitApplication, which closes the application's windows and ends
        // it.
        tearDownBeforeExit()
        applicationScope.exitApplication()
    }

    private fun requestClose(closeToTray: State<Boolean>, warningSilenced: MutableState<Boolean>, remoteIsOn: MutableState<Boolean>, trayState: TrayState, windowVisible: MutableState<Boolean>, explainedTray: MutableState<Boolean>, showQuitWarning: MutableState<Boolean>, applicationScope: ApplicationScope) {
        // The branches are: HideToTray hides the window, WarnFirst opens the dialog, Quit exits,
        // and any other action does nothing.
        val action = decideCloseAction(readCloseToTray(closeToTray), isTraySupported, readWarningSilenced(warningSilenced), readRemoteIsOn(remoteIsOn))
        if (action == CloseAction.HideToTray) {
            hideToTray(trayState, windowVisible, explainedTray)
        } else {
            if (action != CloseAction.WarnFirst) {
                if (action == CloseAction.Quit) {
                    quitCalrolia(applicationScope)
                }
                return
            }
            writeShowQuitWarning(showQuitWarning, true)
        }
    }

    // The tray menu items and the quit warning dialog content.
  /**
   * Tray menu. Open shows the window again, and Quit goes straight to quitCalrolia without this
   * warning dialog.
   */
  @Composable
  private fun MenuScope.lambda_1734067254_lambda_0_52(applicationScope: ApplicationScope, windowVisible: MutableState<Boolean>) {
    Item(
      text = "Open Calrolia",
      onClick = {
          writeWindowVisible(windowVisible, true)
      }
    )
    Item(
      text = "Quit Calrolia",
      onClick = {
          quitCalrolia(applicationScope)
      }
    )
  }

  /**
   * The checkbox value goes straight into the holder; it is saved only when Quit is pressed.
   */
  private fun lambda_1734067254_lambda_0_54_0_1_0_0(dontAskAgain: MutableState<Boolean>, it: Boolean): Unit {
    writeDontAskAgain(dontAskAgain, it)
  }

  /**
   * Keep in tray closes the dialog, starts the close-to-tray save on the IO scope without waiting,
   * then hides the window, so hiding does not depend on a slow or failing save. The dontAskAgain
   * choice is not consulted on this path.
   */
  private fun lambda_1734067254_lambda_0_54_0_1_2_0(appLifetimeScope: CoroutineScope, showQuitWarning: MutableState<Boolean>, trayState: TrayState, windowVisible: MutableState<Boolean>, explainedTray: MutableState<Boolean>): Unit {
    writeShowQuitWarning(showQuitWarning, false)
    // Remember the choice in the background; a failed save is ignored.
    appLifetimeScope.launch {
      runCatching { deps.prefs.saveCloseToTray(true) }
    }
    hideToTray(trayState, windowVisible, explainedTray)
  }

  /**
   * The flag values are read once per composition for display, while the callbacks keep the
   * holders themselves so they act on the state at the moment of the click.
   */
  @Composable
  internal fun ColumnScope.lambda_1734067254_lambda_0_54_0_1(applicationScope: ApplicationScope, appLifetimeScope: CoroutineScope, trayState: TrayState, serverIsHere: MutableState<Boolean>, remoteIsOn: MutableState<Boolean>, dontAskAgain: MutableState<Boolean>, showQuitWarning: MutableState<Boolean>, windowVisible: MutableState<Boolean>, explainedTray: MutableState<Boolean>) {
    val traySupported: Boolean = isTraySupported
    val serverIsHere1: Boolean = readServerIsHere(serverIsHere)
    val remoteIsOn1: Boolean = readRemoteIsOn(remoteIsOn)
    val dontAskAgain1: Boolean = readDontAskAgain(dontAskAgain)
    QuitWarningDialogContent(
      trayAvailable = traySupported,
      dontAskAgain = dontAskAgain1,
      serverIsHere = serverIsHere1,
      remoteIsOn = remoteIsOn1,
      onDontAskAgainChange = {
          lambda_1734067254_lambda_0_54_0_1_0_0(dontAskAgain, it)
      },
      onQuit = {
          // The app is about to exit, so the choice is saved before quitting.
          if (readDontAskAgain(dontAskAgain)) runBlocking { saveQuitChoice() }
          quitCalrolia(applicationScope)
      },
      onKeepInTray = {
          lambda_1734067254_lambda_0_54_0_1_2_0(appLifetimeScope, showQuitWarning, trayState, windowVisible, explainedTray)
      },
      onCancel = {
          writeShowQuitWarning(showQuitWarning, false)
      }
    )
  }

    /**
     * Main window content. While the window is floating it gets the border and the custom
     * title bar; otherwise a close button is laid over the top-right corner instead.
     */
    @Composable
    private fun mainWindowContent(
        windowState: WindowState,
        frontRequests: MutableState<Int>,
        closeToTray: State<Boolean>,
        trayState: TrayState,
        application: ApplicationScope,
        backStack: SnapshotStateList<Nav>,
        browseDrill: SnapshotStateList<FolderEntry>,
        appLifetimeScope: CoroutineScope,
        exposureRetry: MutableBusy,
        browseCategoryId: MutableState<String?>,
        browseRestoreId: MutableState<String?>,
        browseLandOnSidebar: MutableState<Boolean>,
        exposurePorts: State<Set<String>>,
        exposureDetail: State<String>,
        warningSilenced: MutableState<Boolean>,
        remoteIsOn: MutableState<Boolean>,
        windowVisible: MutableState<Boolean>,
        explainedTray: MutableState<Boolean>,
        showQuitWarning: MutableState<Boolean>,
        frameWindowScope: FrameWindowScope,
    ) {
        // Reading the value here subscribes this composable to the counter, so each bump
        // recomposes it and restarts the keyed effect.
        val frontCount = frontRequests.value
        // Raise and focus the window each time the front-request count changes to a positive value.
        LaunchedEffect(frontCount) {
            // The count starts at 0, so the first composition raises nothing; the first show
            // request makes it 1 and raises the window.
            if (frontRequests.value > 0) {
                frameWindowScope.window.toFront()
                frameWindowScope.window.requestFocus()
            }
        }
        val isFloating = windowState.placement == WindowPlacement.Floating
        val rootMod = if (isFloating) Modifier.fillMaxSize().calroliaWindowBorder() else Modifier.fillMaxSize()
        Column(modifier = rootMod) {
            if (isFloating) {
                // The lambda is rebuilt only when one of its keys changes; it reads every flag
                // through its holder at click time.
                frameWindowScope.CalroliaTitleBar(
                    windowState,
                    remember(closeToTray, trayState, application) { {
                        requestClose(closeToTray, warningSilenced, remoteIsOn, trayState, windowVisible, explainedTray, showQuitWarning, application)
                    } },
                )
            }
            // weight(1f) gives the app all the height left below the title bar.
            Box(Modifier.weight(1f)) {
                // Shows the top of the back stack. The callbacks are remembered once without keys,
                // so they keep the holders captured at first composition.
                CalroliaDesktopApp(
                    backStack.last(),
                    browseCategoryId.value,
                    browseDrill,
                    browseRestoreId.value,
                    browseLandOnSidebar.value,
                    remember { { categoryId: String -> openYourLibrary(
                        browseLandOnSidebar, browseDrill, backStack, browseCategoryId, browseRestoreId, categoryId,
                    ) } },
                    remember { { toggled: Boolean -> onOpenSettings(backStack, toggled) } },
                    remember { { openLicenses(backStack) } },
                    remember { { openHouseholdMembers(backStack) } },
                    remember { { openProfiles(backStack) } },
                    remember { { openImportPurchases(backStack) } },
                    remember { { openDownloads(backStack) } },
                    remember { { resetToHome(browseDrill, backStack) } },
                    remember { { id: String -> onPickCategory(browseDrill, browseCategoryId, browseRestoreId, id) } },
                    remember { { folder: FolderEntry -> onOpenFolder(browseDrill, folder) } },
                    remember { {
                        // Step one level up out of the folder drill.
                        if (browseDrill.isNotEmpty()) {
                            // The guard makes stepping out at the top level a no-op instead of
                            // calling removeAt(-1) on an empty list.
                            browseDrill.removeAt(browseDrill.lastIndex)
                        }
                    } },
                    remember { { id: String -> onOpenDetail(backStack, id) } },
                    remember { { id: String -> onOpenBrowseItem(backStack, browseRestoreId, id) } },
                    remember { { folders: List<FolderEntry>, lib: String -> onOpenPhoto(backStack, browseRestoreId, folders, lib) } },
                    remember(appLifetimeScope) { { id: String, start: Long?, knownDetail: MediaDetail? ->
                        onPlay(appLifetimeScope, backStack, id, start ?: 0L, knownDetail)
                    } },
                    remember { { index: Int?, detail: MediaDetail -> onRead(backStack, index, detail) } },
                    remember { {
                        // Now Playing opens only when a track is current; a null anywhere in the
                        // chain, such as no music or no flow, counts as nothing playing. It is
                        // pushed once even if tapped repeatedly.
                        val current = deps.music?.flow?.state?.value?.current
                        if (current != null && backStack.last() !is Nav.NowPlaying) {
                            backStack.add(Nav.NowPlaying)
                        }
                    } },
                    remember { { popBack(backStack) } },
                    remember(application) { { quitCalrolia(application) } },
                    !isFloating,
                    remember(windowState) { { toggleWindowFullscreen(windowState) } },
                )
                // Without the title bar this button is the visible close control, and like the
                // title bar it goes through requestClose.
                if (!isFloating) {
                    FullscreenCloseButton(
                        remember(closeToTray, trayState, application) {
                            {
                                requestClose(
                                    closeToTray, warningSilenced, remoteIsOn, trayState,
                                    windowVisible, explainedTray, showQuitWarning, application,
                                )
                            }
                        },
                        Modifier.align(Alignment.TopEnd),
                    )
                }
                // The exposure banner is left out while the player is on top and composed on every
                // other screen with the current ports and detail text.
                if (backStack.last() !is Nav.Player) {
                    ExposureBanner(
                        exposurePorts.value,
                        exposureDetail.value,
                        exposureRetry.busy,
                        remember(exposureRetry, appLifetimeScope) { {
                            // busy is set before the launch, so the banner can show it at once;
                            // block then runs on the IO-backed application scope.
                            exposureRetry.busy = true
                            appLifetimeScope.launch { exposureRetry.block() }
                        } },
                        Modifier.align(Alignment.BottomCenter).padding(40.dp),
                    )
                }
            }
        }
    }
}
