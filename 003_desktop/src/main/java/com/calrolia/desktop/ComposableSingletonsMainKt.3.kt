package com.calrolia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.MediaDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object ComposableSingletonsMainKt {
    /**
     * Main window content. While the window is floating it gets the border and the custom
     * title bar; otherwise a close button is laid over the top-right corner instead.
     */
    @Composable
    private fun mainWindowContent(
        windowState: WindowState,
        frontRequests: MutableState<Int>,
        closeToTray: State<Boolean?>,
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
        val frontCount = frontRequests.value
        // Raise and focus the window each time the front-request count changes to a positive value.
        LaunchedEffect(frontCount) {
            // Reads the live value rather than frontCount, and skips zero, so the first
            // composition never raises the window; only later requests, counted from 1 upwards,
            // do.
            if (frontRequests.value > 0) {
                frameWindowScope.window.toFront()
                frameWindowScope.window.requestFocus()
            }
        }
        // Maximized and fullscreen placements both count as not floating: no border, no title bar,
        // and the overlay close button below.
        val isFloating = windowState.placement == WindowPlacement.Floating
        val rootMod = if (isFloating) Modifier.fillMaxSize().calroliaWindowBorder() else Modifier.fillMaxSize()
        Column(modifier = rootMod) {
            if (isFloating) {
                frameWindowScope.CalroliaTitleBar(
                    windowState,
                    remember(closeToTray, trayState, application) { {
                        requestClose(closeToTray, warningSilenced, remoteIsOn, trayState, windowVisible, explainedTray, showQuitWarning, application)
                    } },
                )
            }
            // weight(1f) gives the app all the height left under the title bar, or the full height
            // when no title bar is shown.
            Box(Modifier.weight(1f)) {
                // backStack must never be empty; last() throws on an empty list, and it is also
                // read for the NowPlaying and Player checks.
                CalroliaDesktopApp(
                    backStack.last(),
                    browseCategoryId.value,
                    browseDrill,
                    browseRestoreId.value,
                    browseLandOnSidebar.value,
                    remember { { categoryId: String -> openYourLibrary(
                        browseLandOnSidebar, browseDrill, backStack, browseCategoryId, browseRestoreId, categoryId,
                    ) } },
                    remember { { toggled: Boolean -> onSidebarToggled(backStack, toggled) } },
                    remember { { openLicenses(backStack) } },
                    remember { { openHouseholdMembers(backStack) } },
                    remember { { openProfiles(backStack) } },
                    remember { { openImportPurchases(backStack) } },
                    remember { { openDownloads(backStack) } },
                    remember { { resetToHome(browseDrill, backStack) } },
                    remember { { id: String -> selectCategory(browseDrill, browseCategoryId, browseRestoreId, id) } },
                    remember { { folder: FolderEntry -> selectFolder(browseDrill, folder) } },
                    remember { {
                        // Step one level up out of the folder drill.
                        if (browseDrill.isNotEmpty()) {
                            // An empty drill is already at the category root, so going up does
                            // nothing.
                            browseDrill.removeAt(browseDrill.lastIndex)
                        }
                    } },
                    remember { { id: String -> openSection(backStack, id) } },
                    remember { { id: String -> openRestore(backStack, browseRestoreId, id) } },
                    remember { { folders: List<*>, lib: String -> openFolder(backStack, browseRestoreId, folders, lib) } },
                    remember(appLifetimeScope) { { id: String, start: Long?, knownDetail: MediaDetail? ->
                        playMedia(appLifetimeScope, backStack, id, start, knownDetail)
                    } },
                    remember { { index: Int?, detail: MediaDetail -> playEpisode(backStack, index, detail) } },
                    remember { {
                        // Pushes NowPlaying only while music has a current item, and never on top
                        // of an existing NowPlaying, so repeated taps add no duplicate entries.
                        val current = deps.music?.flow?.state?.value?.current
                        if (current != null && backStack.last() !is Nav.NowPlaying) {
                            backStack.add(Nav.NowPlaying)
                        }
                    } },
                    remember { { back(backStack) } },
                    remember(application) { { quitCalrolia(application) } },
                    !isFloating,
                    remember(windowState) { { toggleWindowFullscreen(windowState) } },
                )
                // Without the title bar this button is the only close control; it goes through the
                // same requestClose path, so tray and quit-warning handling match.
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
                // The banner is kept off the player screen so it never covers playback.
                if (backStack.last() !is Nav.Player) {
                    ExposureBanner(
                        exposurePorts.value,
                        exposureDetail.value,
                        exposureRetry.busy,
                        remember(exposureRetry, appLifetimeScope) { {
                            // busy is set before the coroutine starts, so the banner shows the
                            // busy state at once.
                            exposureRetry.busy = true
                            // Launched on the app-lifetime scope so the retry keeps running if
                            // this content leaves composition.
                            appLifetimeScope.launch { exposureRetry.block() }
                        } },
                        Modifier.align(Alignment.BottomCenter).padding(40.dp),
                    )
                }
            }
        }
    }
}
