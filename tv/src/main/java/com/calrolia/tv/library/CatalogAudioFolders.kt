package com.calrolia.tv.library

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.player.AudioFolderReader
import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.source.MediaCatalog

/**
 * Reads an audio folder's tracks through [catalog]: every page of folder [folderId] (of kind [folderKind]),
 * with the tracks of its subfolders in the place the subfolder is listed.
 */
class CatalogAudioFolders(
    private val catalog: MediaCatalog,
    private val folderId: String,
    private val folderKind: String,
) : AudioFolderReader {
    override suspend fun tracks(): List<AudioTrack> = read(folderId, folderKind)

    private suspend fun read(id: String, kind: String?): List<AudioTrack> = listing(id, kind).flatMap { card ->
        when {
            card.isFolder -> read(card.id, card.itemType)
            card.itemType in PLAYABLE -> listOf(MusicList.toAudioTrack(card))
            else -> emptyList()
        }
    }

    private suspend fun listing(id: String, kind: String?): List<MediaCard> {
        val cards = mutableListOf<MediaCard>()
        do {
            val page = catalog.children(id, cards.size, kind)
            cards += page.items
        } while (page.items.isNotEmpty() && cards.size < page.total)
        return cards
    }

    private companion object {
        val PLAYABLE = setOf("Audio", "AudioBook")
    }
}
