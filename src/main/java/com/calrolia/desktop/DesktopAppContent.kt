/*
 * Shows the one screen that the current Nav value selects, beneath a full-window box that applies
 * the app background, the hidden-cursor icon and two key handlers. Almost all state belongs to the
 * caller: callbacks and state holders pass straight through to each screen. The only state created
 * here is the per-library Browse sort and filter maps, which are remembered at this level. Home
 * stays behind a splash until minSplashDone turns true. The Detail and Downloads screens both read
 * the downloads state flow, and downloadButtonUi converts one title's download job into the Detail
 * screen's button.
 */
package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.calrolia.desktop.comics.ComicReaderFlow
import com.calrolia.desktop.downloads.DesktopDownloadsScreen
import com.calrolia.desktop.purchased.DesktopPurchasedHandoff
import com.calrolia.desktop.remote.AutoEnableNotice
import com.calrolia.desktop.remote.AwayFromHomeEntry
import com.calrolia.desktop.remote.DisableRemoteOutcome
import com.calrolia.desktop.update.WindowsRelease
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.detail.DownloadButtonUi
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.offline.DownloadState
import com.calrolia.tv.offline.OfflineDownload
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The app past the wizard: the screen for [current], over the state [CalroliaDesktopApp] keeps.
 * Arrow keys move focus (Left at the edge of Home opens Settings); the pointer hides while idle.
 */
@Composable
internal fun DesktopAppContent(
    blankCursor: PointerIcon,
    current: Nav,
    focusManager: FocusManager,
    onOpenSettings: (resuming: Boolean) -> Unit,
    cursorHidden: MutableState<Boolean>,
    onBack: () -> Boolean,
    appScope: CoroutineScope,
    isWindowFullscreen: Boolean,
    onToggleWindowFullscreen: () -> Unit,
    onPlay: (leafId: String, resumeMs: Long?, detail: MediaDetail?) -> Unit,
    onOpenDetail: (leafId: String) -> Unit,
    menuLibraries: List<Library>,
    browseCategoryId: String?,
    browseDrill: List<FolderEntry>?,
    browseRestoreId: String?,
    browseLandOnSidebar: Boolean,
    onPreviewCategory: (categoryId: String) -> Unit,
    onDrillInto: (FolderEntry) -> Unit,
    onDrillPop: () -> Unit,
    onOpenLeaf: (leafId: String) -> Unit,
    onOpenPhoto: (wall: List<FolderEntry>, pressedId: String) -> Unit,
    onRead: (startPageIndex: Int?, detail: MediaDetail) -> Unit,
    onOpenNowPlaying: () -> Unit,
    onQuit: () -> Unit,
    homeMenu: List<Library>,
    onOpenBrowse: (categoryId: String) -> Unit,
    onOpenHouseholdMembers: () -> Unit,
    onOpenProfiles: () -> Unit,
    onOpenImportPurchases: () -> Unit,
    onOpenDownloads: () -> Unit,
    tearDownRemoteIfHub: suspend () -> DisableRemoteOutcome?,
    installUpdate: suspend () -> Unit,
    libraries: List<Library>,
    latestReachable: AtomicReference<Set<String>?>,
    scopeSync: Mutex,
    onResetToHome: () -> Unit,
    onOpenLicenses: () -> Unit,
    homeState: MutableState<HomeState>,
    homeAttempt: MutableState<Int>,
    settingsServer: MutableState<String?>,
    settingsUser: MutableState<String>,
    settingsReachable: MutableState<Set<String>?>,
    settingsCloseToTray: State<Boolean>,
    awayEntry: MutableState<AwayFromHomeEntry>,
    showSettingsPair: MutableState<Boolean>,
    settingsSignedIn: MutableState<Boolean>,
    remoteIsOn: MutableState<Boolean>,
    turnOffWarning: MutableState<String?>,
    updateAvailable: MutableState<WindowsRelease?>,
    updateStatus: String?,
    remoteBadge: State<AutoEnableNotice?>,
    watchSyncConfigured: MutableState<Boolean>,
    watchSyncLastAt: State<Long?>,
    watchSyncNowMs: MutableState<Long>,
    settingsScopeError: MutableState<String?>,
    settingsScopeResetKey: MutableState<Int>,
    showWizard: MutableState<Boolean>,
    showRemote: MutableState<Boolean>,
    remotePairOnly: MutableState<Boolean>,
    settingsDeleteError: MutableState<String?>,
    minSplashDone: MutableState<Boolean>,
) {
    // Each library's sort and filter outlive a visit to a title, so Browse finds them again on
    // the way back.
    val browseSorts = remember { mutableStateMapOf<String, BrowseSort>() }
    val browseFilters = remember { mutableStateMapOf<String, BrowseFilter>() }
    // deps.music may be null, and then playing is null as well, so Home gets no now-playing title.
    val music = deps.music
    // Because collectAsState is called here, any change in the music flow's state recomposes the
    // whole box, including the screen currently shown.
    val playing = music?.flow?.state?.collectAsState()

    // Reading cursorHidden.value here means the pointer icon switches between blankCursor and the
    // default each time the holder flips. When there is no music flow, the space handler gets a
    // fresh state that holds null.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CalroliaColors.ink)
            .pointerHoverIcon(if (cursorHidden.value) blankCursor else PointerIcon.Default)
            .onKeyEvent(ArrowFocusHandler(current, focusManager, onOpenSettings))
            .onKeyEvent(SpaceKeyHandler(current, playing ?: mutableStateOf(null))),
    ) {
        // The splash covers Home for its minimum time.
        if (current is Nav.Home && !minSplashDone.value) {
            // Until the splash's minimum time has passed, the app name is the only thing drawn,
            // centred on the ink background.
            Text(
                "Calrolia",
                style = MaterialTheme.typography.displayMedium,
                color = CalroliaColors.onInk,
                modifier = Modifier.align(Alignment.Center),
            )
            // This leaves the Box content early, so HomeScreen is not composed at all during the
            // splash. Because minSplashDone.value is read above, the box recomposes and reaches
            // Home once the flag turns true.
            return@Box
        }
        // Every branch's back action calls onBack and ignores the Boolean it returns. The Player
        // branch starts with subtitle language "eng" and then swaps in the stored preference once
        // it has been read, still using "eng" when that preference is null.
        when (current) {
            // Opening a library goes through openLibrary, and the settings opener given to it
            // always passes resuming = false. Retry only increments homeAttempt, so whatever
            // watches that counter does the reloading.
            Nav.Home -> HomeScreen(
                homeState = homeState.value,
                menu = homeMenu,
                onOpen = { library -> openLibrary({ onOpenSettings(false) }, onOpenBrowse, homeAttempt, library) },
                nowPlaying = playing?.value?.current?.title,
                onOpenNowPlaying = onOpenNowPlaying,
                onRetry = { homeAttempt.value++ },
            )
            // A null drill path reaches BrowseScreen as an empty list. The same browseSorts and
            // browseFilters maps are passed on every visit, so choices made in Browse are still
            // there after Detail or Player.
            Nav.Browse -> BrowseScreen(
                libraries = menuLibraries,
                categoryId = browseCategoryId,
                drill = browseDrill.orEmpty(),
                restoreId = browseRestoreId,
                landOnSidebar = browseLandOnSidebar,
                browseSorts = browseSorts,
                browseFilters = browseFilters,
                appScope = appScope,
                onPickCategory = onPreviewCategory,
                onOpenFolder = onDrillInto,
                onDrillPop = onDrillPop,
                onOpenLeaf = onOpenLeaf,
                onOpenPhoto = onOpenPhoto,
                onOpenNowPlaying = onOpenNowPlaying,
                onBack = { onBack() },
            )
            is Nav.Detail -> {
                // Download state is collected only inside this branch, so the subscription exists
                // only while a Detail screen is shown. Its message becomes the detail page's
                // action note.
                val downloads by deps.downloadsState.state.collectAsState()
                // The button reflects the job for current.id, and a download request is filed
                // under that same id. A read request with no detail is dropped rather than
                // forwarded. Purchased titles open through DesktopPurchasedHandoff, and the
                // callback's second argument is ignored.
                DetailFlow(
                    itemId = current.id,
                    media = deps.catalog,
                    onPlay = { id, startMs, detail -> onPlay(id, startMs, detail) },
                    onOpenChild = { child -> onOpenDetail(child.id) },
                    onBack = { onBack() },
                    downloads = downloadButtonUi(downloads.entryFor(current.id)),
                    onDownload = { detail -> deps.downloadsState.request(current.id, detail) },
                    onRead = { startPageIndex, detail -> detail?.let { onRead(startPageIndex, it) } },
                    onWatchPurchased = { purchased, _ -> DesktopPurchasedHandoff.open(purchased) },
                    actionNote = downloads.message,
                )
            }
            is Nav.Player -> PlayerFlow(
                itemId = current.id,
                repo = deps.playback,
                sessions = deps.sessions,
                onBack = { onBack() },
                startPositionMs = current.startPositionMs,
                teardownScope = appScope,
                isWindowFullscreen = isWindowFullscreen,
                onToggleWindowFullscreen = onToggleWindowFullscreen,
                subtitles = deps.subtitles,
                subtitleLanguage = produceState<String?>("eng") { value = deps.prefs.subtitleLanguage() ?: "eng" }.value,
                onSteppedDown = remember { RecordStepDown(deps.classifier) },
            )
            // Some holders are passed whole, such as settingsReachable, remoteIsOn, showWizard and
            // the error holders, so the settings screen can write them. Others are unwrapped here
            // with .value, so changing them recomposes this function and SettingsScreen receives
            // plain values.
            Nav.Settings -> SettingsScreen(
                appScope = appScope,
                onBack = { onBack() },
                onQuit = onQuit,
                libraries = libraries,
                latestReachable = latestReachable,
                scopeSync = scopeSync,
                tearDownRemoteIfHub = tearDownRemoteIfHub,
                installUpdate = installUpdate,
                onResetToHome = onResetToHome,
                onOpenLicenses = onOpenLicenses,
                onOpenHouseholdMembers = onOpenHouseholdMembers,
                onOpenProfiles = onOpenProfiles,
                onOpenImportPurchases = onOpenImportPurchases,
                onOpenDownloads = onOpenDownloads,
                settingsServer = settingsServer.value,
                settingsUser = settingsUser.value,
                settingsReachable = settingsReachable,
                settingsCloseToTray = settingsCloseToTray.value,
                awayEntry = awayEntry.value,
                showSettingsPair = showSettingsPair,
                settingsSignedIn = settingsSignedIn.value,
                remoteIsOn = remoteIsOn,
                turnOffWarning = turnOffWarning,
                updateAvailable = updateAvailable.value,
                updateStatus = updateStatus,
                remoteBadge = remoteBadge.value,
                watchSyncConfigured = watchSyncConfigured.value,
                watchSyncLastAt = watchSyncLastAt.value,
                watchSyncNowMs = watchSyncNowMs.value,
                settingsScopeError = settingsScopeError,
                settingsScopeResetKey = settingsScopeResetKey,
                showWizard = showWizard,
                showRemote = showRemote,
                remotePairOnly = remotePairOnly,
                settingsDeleteError = settingsDeleteError,
            )
            Nav.Licenses -> LicensesScreen(onBack = { onBack() })
            Nav.HouseholdMembers -> HouseholdMembersScreen(appScope = appScope, onBack = { onBack() })
            // After a profile switch, the new flow goes to resolveSwitchedUser together with the
            // home reset, homeAttempt and settingsUser, so Home and Settings can pick up the
            // switched user.
            Nav.Profiles -> ProfilesScreen(
                onBack = { onBack() },
                onSwitched = { flow -> resolveSwitchedUser(flow, onResetToHome, homeAttempt, settingsUser) },
            )
            Nav.ImportPurchases -> ImportPurchasesScreen(onBack = { onBack() })
            // Each download action is built around the same deps.downloadsState object, so every
            // change made on this screen goes through it and shows up in the ui collected below.
            Nav.Downloads -> {
                val state = deps.downloadsState
                val ui by state.state.collectAsState()
                // The path displayed and the folder that onOpenFolder opens both come from
                // deps.downloadRoot.
                DesktopDownloadsScreen(
                    ui = ui,
                    onPause = PauseDownloadFunction(state),
                    onRetry = RetryDownloadFunction(state),
                    onRemove = RemoveDownloadFunction(state),
                    onRemoveAll = RemoveAllDownloadsFunction(state),
                    onOpenFolder = { openDownloadFolder(deps.downloadRoot) },
                    onDismissMessage = DismissDownloadMessageFunction(state),
                    onBack = { onBack() },
                    downloadFolderPath = deps.downloadRoot.absolutePath,
                    onForgetStranded = ForgetStrandedFunction(state),
                )
            }
            is Nav.Reader -> ComicReaderFlow(
                ref = current.ref,
                label = current.label,
                startPageIndex = current.startPageIndex,
                media = deps.catalog,
                teardownScope = appScope,
                onExit = { onBack() },
            )
            is Nav.Photos -> PhotosScreen(reel = current.reel, startIndex = current.startIndex, onBack = { onBack() })
            // The music flow is passed as it is, even when null, so NowPlayingScreen has to handle
            // a missing flow itself.
            Nav.NowPlaying -> NowPlayingScreen(music = music, onBack = { onBack() })
        }
    }
}

/** The detail page's download button for the title's download job, if it has one. */
private fun downloadButtonUi(entry: OfflineDownload?): DownloadButtonUi = when (entry?.state) {
    // The when is on entry?.state, so this branch covers both a title with no job and a job with
    // no state, and the button stays enabled. Since the when is an expression over the enum,
    // adding a DownloadState constant requires a branch here before it compiles.
    null -> DownloadButtonUi("Download")
    DownloadState.COMPLETE -> DownloadButtonUi("Downloaded", enabled = false)
    // In this branch entry is known to be non-null. For example, a RUNNING job with fraction 0.4
    // gives a disabled "Downloading" button with progress 0.4, and a QUEUED job looks the same.
    DownloadState.RUNNING, DownloadState.QUEUED -> DownloadButtonUi("Downloading", enabled = false, progress = entry.fraction)
    // Paused and failed jobs both give an enabled button, so pressing it sends a new request
    // through the Detail screen's onDownload.
    DownloadState.PAUSED, DownloadState.FAILED -> DownloadButtonUi("Download again")
}
