package com.calrolia.tv.migrate

import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import java.util.Locale
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.libraryStructureApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.model.api.AddVirtualFolderDto
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.CollectionTypeOptions
import org.jellyfin.sdk.model.api.ItemFields

/** The Jellyfin server of the stored sign-in, administered as its owner. */
class JellyfinImportTarget(private val clients: JellyfinClientProvider) : ImportTarget {

    override suspend fun coveredFolders(): Set<String> =
        clients.ownerSession().api.libraryStructureApi.getVirtualFolders().content
            .flatMap { it.locations.orEmpty() }.mapTo(LinkedHashSet()) { it.trimEnd('/', '\\') }

    override suspend fun addLibrary(library: ImportLibrary) {
        // The shared kinds carry the server's own type names.
        val type = CollectionTypeOptions.valueOf(library.kind.name)
        clients.ownerSession().api.libraryStructureApi.addVirtualFolder(library.name, type, library.folders, true, AddVirtualFolderDto())
    }

    /** Matches by provider id first, then a film by title and year, an episode by show, season and number. */
    override suspend fun markWatched(titles: List<WatchedTitle>): Int {
        val owner = clients.ownerSession()
        val byKey = HashMap<String, BaseItemDto>()
        var start = 0
        while (true) {
            val page = owner.api.itemsApi.getItems(
                userId = owner.userId,
                recursive = true,
                includeItemTypes = listOf(BaseItemKind.MOVIE, BaseItemKind.EPISODE),
                fields = listOf(ItemFields.PROVIDER_IDS),
                enableUserData = true,
                enableImages = false,
                startIndex = start,
                limit = PAGE,
            ).content
            for (item in page.items) keysOf(item).forEach { byKey.putIfAbsent(it, item) }
            start += page.items.size
            if (page.items.isEmpty() || start >= page.totalRecordCount) break
        }
        var matched = 0
        for (title in titles) {
            val item = keysOf(title).firstNotNullOfOrNull { byKey[it] } ?: continue
            matched++
            if (item.userData?.played != true) owner.api.playStateApi.markPlayedItem(itemId = item.id, userId = owner.userId)
        }
        return matched
    }

    private fun keysOf(item: BaseItemDto): List<String> {
        val episode = item.type == BaseItemKind.EPISODE
        val ids = item.providerIds.orEmpty().map { (provider, id) -> "${if (episode) "ep" else "film"}:${provider.lowercase(Locale.ROOT)}:$id" }
        val named = if (episode) {
            listOfNotNull(item.seriesName?.let { "ep:${norm(it)}:${item.parentIndexNumber}:${item.indexNumber}" })
        } else {
            listOfNotNull(item.name?.let { "film:${norm(it)}:${item.productionYear}" })
        }
        return ids + named
    }

    private fun keysOf(title: WatchedTitle): List<String> {
        val episode = title.season != null || title.episode != null
        val ids = title.providerIds.map { (provider, id) -> "${if (episode) "ep" else "film"}:${provider.lowercase(Locale.ROOT)}:$id" }
        val named = if (episode) {
            "ep:${norm(title.title)}:${title.season}:${title.episode}"
        } else {
            "film:${norm(title.title)}:${title.year}"
        }
        return ids + named
    }

    private fun norm(name: String): String = name.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    private companion object {
        const val PAGE = 1_000
    }
}
