package com.calrolia.desktop

import com.calrolia.tv.library.CatalogAudioFolders
import com.calrolia.tv.player.PlayAction

/**
 * Plays a folder through the player controller, reading its contents from the
 * catalog.
 */
internal suspend fun playFolder(m: DesktopMusic, folderId: String, folderKind: String, action: PlayAction) {
    // folderId is passed twice: to the catalog reader and to the controller.
    m.flow.controller.playFolder(CatalogAudioFolders(deps.catalog, folderId, folderKind), folderId, action)
}
