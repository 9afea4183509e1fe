package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.TrayState
import com.calrolia.tv.audiobook.Audiobooks
import com.calrolia.tv.designsystem.CalroliaTheme
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.library.MusicList
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.photos.PhotoReel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The quit-warning dialog and the navigation callbacks that push screens
// onto the back stack or start playback.

/**
 * Body of the quit-warning `DialogWindow`: a themed dialog frame titled
 * "Quit Calrolia?" whose dismiss action just hides the warning again.
 */
@Composable
private fun DialogWindowScope.QuitWarningDialog(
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
            onDismiss = remember { { showQuitWarning.value = false } },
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

private fun onOpenSettings(backStack: SnapshotStateList<Nav>, resuming: Boolean) {
    openSettings(backStack, resuming)
}

// Switching category starts a fresh browse: no drill-down, nothing to restore.
private fun onPickCategory(
    browseDrill: SnapshotStateList<FolderEntry>,
    browseCategoryId: MutableState<String>,
    browseRestoreId: MutableState<String?>,
    categoryId: String,
) {
    browseCategoryId.value = categoryId
    browseDrill.clear()
    browseRestoreId.value = null
}

private fun onOpenFolder(browseDrill: SnapshotStateList<FolderEntry>, folder: FolderEntry) {
    browseDrill.add(folder)
}

private fun onOpenDetail(backStack: SnapshotStateList<Nav>, id: String) {
    backStack.add(Nav.Detail(id))
}

// Remember the pressed tile so focus can return to it when coming back.
private fun onOpenBrowseItem(
    backStack: SnapshotStateList<Nav>,
    browseRestoreId: MutableState<String?>,
    id: String,
) {
    browseRestoreId.value = id
    backStack.add(Nav.Detail(id))
}

// Opens the photo viewer over the wall's photos, starting at the pressed one.
// Does nothing when the wall holds no photos.
private fun onOpenPhoto(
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
private fun onPlay(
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
private fun onRead(backStack: SnapshotStateList<Nav>, startPageIndex: Int?, detail: MediaDetail?) {
    // A null detail or one without a comic reference pushes nothing.
    detail?.comic?.let { ref ->
        backStack.add(Nav.Reader(ref, detail.displayLabel, startPageIndex))
    }
}
