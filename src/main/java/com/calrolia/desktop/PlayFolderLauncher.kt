/*
 * Hands a catalog-backed reader for one audio folder to the DesktopMusic controller, which starts
 * playback.
 */
package com.calrolia.desktop

import com.calrolia.tv.library.CatalogAudioFolders
import com.calrolia.tv.player.AudioFolderReader
import com.calrolia.tv.player.PlayAction
import kotlinx.coroutines.CoroutineScope

/// Plays an audio folder, read through the catalog.
class PlayFolderLauncher(
    private val m: DesktopMusic,
    private val folderId: String,
    private val folderKind: String,
    private val action: PlayAction,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // folderId goes both to the reader and to playFolder, together with the requested action.
        m.flow.controller.playFolder(
            CatalogAudioFolders(deps.catalog, folderId, folderKind) as AudioFolderReader,
            folderId,
            action,
        )
    }
}
