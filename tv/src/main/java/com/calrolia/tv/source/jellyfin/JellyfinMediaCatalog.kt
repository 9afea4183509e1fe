/*
 * Maps a Jellyfin server's views, items, genres, media streams and per-user data onto the app's
 * catalog model, for whichever user the current session acts for. Each public method first asks
 * the client provider for a session, so every call follows the provider's routing and cached
 * session; that session supplies both the API client and the user id passed on each request.
 * Library browsing builds on libraryRequest, which reads the library's collection type to pick the
 * item kinds to list. Server items become cards through card and imageUrl. Positions convert at
 * 10,000 ticks per millisecond, and ids go back out in the 32-hex wire form.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.MetadataAttribution
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.model.MediaPage
import com.calrolia.tv.purchased.PurchasedImportOutcome
import com.calrolia.tv.purchased.PurchasedTitle
import com.calrolia.tv.source.MediaCatalog
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jellyfin.sdk.api.client.extensions.genresApi
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.api.client.extensions.userViewsApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.CollectionType
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.ItemFields
import org.jellyfin.sdk.model.api.ItemFilter
import org.jellyfin.sdk.model.api.ItemSortBy
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.SortOrder
import org.jellyfin.sdk.model.api.UpdateUserItemDataDto
import org.jellyfin.sdk.model.api.VideoRangeType
import org.jellyfin.sdk.model.api.request.GetItemsRequest
import org.jellyfin.sdk.model.serializer.toUUID

/** The [MediaCatalog] of a Jellyfin server, for the user of the current session. */
class JellyfinMediaCatalog(private val clients: JellyfinClientProvider) : MediaCatalog {

    override suspend fun libraries(): List<Library> {
        val s = clients.session()
        // Views with no collection type are given the kind "folders".
        return s.api.userViewsApi.getUserViews(userId = s.userId).content.items
            .map { Library(it.id.wire(), it.name.orEmpty(), it.collectionType?.serialName ?: "folders") }
    }

    override suspend fun items(catId: String, startIndex: Int, sort: BrowseSort, filter: BrowseFilter): MediaPage {
        val s = clients.session()
        // The library's base request carries the sort and filter, and copy lays paging and card
        // fields over it. libraryLetterIndex reuses the same base without paging, so both share
        // one ordering.
        val request = libraryRequest(s, catId, sort, filter).copy(startIndex = startIndex, limit = PAGE_SIZE, fields = CARD_FIELDS)
        val result = s.api.itemsApi.getItems(request).content
        // totalRecordCount counts the whole list, not this page, so the caller can tell whether
        // anything lies past startIndex + 60.
        return MediaPage(result.items.map { card(s, it) }, result.totalRecordCount)
    }

    /** Series, seasons, albums and collections list in play order; other folders by name. */
    override suspend fun children(drillId: String, startIndex: Int, kind: String?): MediaPage {
        val s = clients.session()
        // kind is matched against serial names such as "Series"; a null or any other kind falls
        // back to name order.
        val ordered = kind in ORDERED_KINDS
        // In play order sortOrder stays null. Otherwise the two sort orders pair with the two sort
        // keys by position: IS_FOLDER descending puts folders first, then SORT_NAME runs ascending
        // within each group.
        val request = GetItemsRequest(
            userId = s.userId,
            parentId = drillId.toUUID(),
            startIndex = startIndex,
            limit = PAGE_SIZE,
            sortBy = if (ordered) PLAY_ORDER else listOf(ItemSortBy.IS_FOLDER, ItemSortBy.SORT_NAME),
            sortOrder = if (ordered) null else listOf(SortOrder.DESCENDING, SortOrder.ASCENDING),
            fields = CARD_FIELDS,
        )
        val result = s.api.itemsApi.getItems(request).content
        return MediaPage(result.items.map { card(s, it) }, result.totalRecordCount)
    }

    override suspend fun resumeItems(): List<MediaCard> {
        val s = clients.session()
        // The server's in-progress list, capped at 50 cards.
        return s.api.itemsApi.getResumeItems(userId = s.userId, limit = RESUME_LIMIT, fields = CARD_FIELDS).content.items
            .map { card(s, it) }
    }

    override suspend fun libraryLetterIndex(catId: String, descending: Boolean, filter: BrowseFilter): Map<Char, Int> {
        val s = clients.session()
        val sort = if (descending) BrowseSort.NameDesc else BrowseSort.NameAsc
        // This is the browsed list's own query with no paging, images or user data, and only the
        // sort name fetched. Each position in the result is therefore a position in the full
        // sorted list.
        val request = libraryRequest(s, catId, sort, filter)
            .copy(fields = listOf(ItemFields.SORT_NAME), enableImages = false, enableUserData = false)
        val index = LinkedHashMap<Char, Int>()
        // putIfAbsent keeps each key's first position, and LinkedHashMap keeps keys in list order.
        // Blank names, and names starting with a non-letter, go under '#'. For example, sorted
        // names "12 Monkeys", "alien", "Avatar", "Brazil" give {'#'=0, 'A'=1, 'B'=3}.
        s.api.itemsApi.getItems(request).content.items.forEachIndexed { i, item ->
            val first = (item.sortName ?: item.name).orEmpty().trim().firstOrNull()?.uppercaseChar()
            index.putIfAbsent(if (first != null && first.isLetter()) first else '#', i)
        }
        return index
    }

    override suspend fun libraryGenres(catId: String): List<String> {
        val s = clients.session()
        // The genres under this library, in name order; genres with no name are dropped.
        return s.api.genresApi.getGenres(parentId = catId.toUUID(), userId = s.userId, sortBy = listOf(ItemSortBy.SORT_NAME))
            .content.items.mapNotNull { it.name }
    }

    override suspend fun mediaFlags(id: String): MediaFlags {
        // Only the first video stream decides resolution and HDR. A missing width or height counts
        // as 0.
        val streams = item(id).mediaStreams.orEmpty()
        val video = streams.firstOrNull { it.type == MediaStreamType.VIDEO }
        val width = video?.width ?: 0
        val height = video?.height ?: 0
        // Either dimension is enough to reach a tier. For example, 3840x1600 is "4K" by width,
        // 1920x800 is "1080p", 1280x536 is "720p", and 0x0 is "SD". There is no resolution at all
        // only when the item has no video stream.
        val resolution = when {
            video == null -> null
            width >= 3200 || height >= 2000 -> "4K"
            width >= 1800 || height >= 1000 -> "1080p"
            width >= 1200 || height >= 700 -> "720p"
            else -> "SD"
        }
        return MediaFlags(
            resolution = resolution,
            hdr = video?.videoRangeType.let { it != null && it != VideoRangeType.SDR && it != VideoRangeType.UNKNOWN },
            surround = streams.any { it.type == MediaStreamType.AUDIO && (it.channels ?: 0) > 2 },
            subtitles = streams.any { it.type == MediaStreamType.SUBTITLE },
        )
    }

    /** TMDB asks for attribution wherever its data shows: any title carrying a TMDB id. */
    override suspend fun metadataAttribution(): MetadataAttribution {
        val s = clients.session()
        // Only whether one such title exists matters, so a single item without images is asked
        // for.
        val request = GetItemsRequest(userId = s.userId, recursive = true, hasTmdbId = true, limit = 1, enableImages = false)
        return MetadataAttribution(usesTmdb = s.api.itemsApi.getItems(request).content.items.isNotEmpty())
    }

    /** Posts the list to the server's Calrolia purchases route; the server's own sentence is passed on when it gives one. */
    override suspend fun importPurchasedCatalog(apply: Boolean, catalogJson: String): PurchasedImportOutcome {
        val s = clients.session()
        // This request is built by hand with OkHttp, outside the SDK's request path, so the away
        // client's retry never applies to it. Auth headers come from jellyfinAuthHeaders for the
        // session's client.
        val request = Request.Builder()
            .url("${s.api.baseUrl?.trimEnd('/')}/calrolia/purchases/import?apply=$apply")
            .apply { jellyfinAuthHeaders(s.api).forEach { (k, v) -> header(k, v) } }
            .post(catalogJson.toRequestBody("application/json".toMediaType()))
            .build()
        // execute blocks the thread, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // A new client serves each import, and use closes the response on every branch.
                OkHttpClient().newCall(request).execute().use { response ->
                    val said = runCatching { Json.parseToJsonElement(response.body.string()).jsonObject["message"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                    // Success comes first, then 404, which is read as the route being absent, so
                    // its message is ignored. Any other status passes on the server's message, or
                    // else the code.
                    when {
                        response.isSuccessful -> PurchasedImportOutcome.Imported(
                            apply,
                            said ?: if (apply) "Your server now has your purchase list." else "Your server checked the list and changed nothing.",
                        )
                        response.code == 404 -> PurchasedImportOutcome.Rejected("Your server can't take purchase lists yet. Update Calrolia on your server, then try again.")
                        else -> PurchasedImportOutcome.Rejected(said ?: "Your server would not take the list (${response.code}).")
                    }
                }
            } catch (_: IOException) {
                // Only IOException becomes Unreachable; any other failure propagates to the
                // caller.
                PurchasedImportOutcome.Unreachable("Calrolia could not reach your server to send the list. Try again in a moment.")
            }
        }
    }

    /**
     * Any failure, including one opening the session, yields null rather than an error.
     */
    override suspend fun currentUserName(): String? =
        runCatching { clients.session().api.userApi.getCurrentUser().content.name }.getOrNull()

    override suspend fun itemDetail(itemId: String): MediaDetail {
        val s = clients.session()
        // item asks the provider for the session again, which returns the cached one until a
        // reset.
        val dto = item(itemId)
        val episode = dto.type == BaseItemKind.EPISODE
        return MediaDetail(
            id = dto.id.wire(),
            name = dto.name.orEmpty(),
            itemType = dto.type.serialName,
            isFolder = dto.isFolder == true,
            displayLabel = if (episode) listOfNotNull(dto.seriesName, episodeNumber(dto), dto.name).joinToString(" · ") else dto.name.orEmpty(),
            overview = dto.overview,
            year = dto.productionYear,
            genres = dto.genres.orEmpty(),
            runtimeMs = ticksToMs(dto.runTimeTicks),
            resumePositionMs = ticksToMs(dto.userData?.playbackPositionTicks),
            played = dto.userData?.played == true,
            imageUrl = imageUrl(s, dto, ImageType.PRIMARY, dto.imageTags?.get(ImageType.PRIMARY)),
            backdropUrl = imageUrl(s, dto, ImageType.BACKDROP, dto.backdropImageTags?.firstOrNull()),
            comic = dto.takeIf { it.type == BaseItemKind.BOOK && isComicFile(it.path ?: it.container) }?.let { jellyfinComicRef(s.api, it.id) },
            purchased = dto.providerIds?.get(PURCHASED_ID)?.let { PurchasedTitle(dto.name.orEmpty(), it.ifBlank { null }) },
        )
    }

    override suspend fun allChildren(itemId: String, itemType: String): List<MediaCard> {
        val s = clients.session()
        // For a series, episodes are fetched recursively, so seasons flatten into one list ordered
        // by season and then episode. No limit is set, so the whole list arrives in one call.
        val series = itemType == BaseItemKind.SERIES.serialName
        val request = GetItemsRequest(
            userId = s.userId,
            parentId = itemId.toUUID(),
            recursive = series,
            includeItemTypes = if (series) listOf(BaseItemKind.EPISODE) else null,
            sortBy = if (series || itemType in ORDERED_KINDS) PLAY_ORDER else listOf(ItemSortBy.SORT_NAME),
            fields = CARD_FIELDS,
        )
        return s.api.itemsApi.getItems(request).content.items.map { card(s, it) }
    }

    override suspend fun markWatched(itemId: String) {
        val s = clients.session()
        s.api.playStateApi.markPlayedItem(itemId = itemId.toUUID(), userId = s.userId)
    }

    override suspend fun markUnwatched(itemId: String) {
        val s = clients.session()
        s.api.playStateApi.markUnplayedItem(itemId = itemId.toUUID(), userId = s.userId)
    }

    /**
     * A position of 0 clears the resume point.
     */
    override suspend fun clearResume(itemId: String) = updateUserData(itemId, UpdateUserItemDataDto(playbackPositionTicks = 0))

    /**
     * Milliseconds become ticks, e.g. 90,000 ms becomes 900,000,000 ticks.
     */
    override suspend fun setResumePosition(itemId: String, positionMs: Long) =
        updateUserData(itemId, UpdateUserItemDataDto(playbackPositionTicks = positionMs * TICKS_PER_MS))

    /**
     * The current UTC wall time, sent without a zone.
     */
    override suspend fun stampLastOpened(itemId: String) =
        updateUserData(itemId, UpdateUserItemDataDto(lastPlayedDate = LocalDateTime.now(ZoneOffset.UTC)))

    private suspend fun updateUserData(itemId: String, data: UpdateUserItemDataDto) {
        val s = clients.session()
        s.api.itemsApi.updateItemUserData(itemId = itemId.toUUID(), userId = s.userId, data = data)
    }

    private suspend fun item(itemId: String): BaseItemDto {
        val s = clients.session()
        return s.api.userLibraryApi.getItem(itemId = itemId.toUUID(), userId = s.userId).content
    }

    /** A library's list: its own kind of title for typed libraries, its folders for the rest. */
    private suspend fun libraryRequest(s: JellyfinSession, catId: String, sort: BrowseSort, filter: BrowseFilter): GetItemsRequest {
        // Each library list costs one extra round trip to read the library's collection type.
        val library = s.api.userLibraryApi.getItem(itemId = catId.toUUID(), userId = s.userId).content
        // Typed libraries search recursively for their own kind of title. Every other type gets
        // null, which lists only direct children.
        val types = when (library.collectionType) {
            CollectionType.MOVIES -> listOf(BaseItemKind.MOVIE)
            CollectionType.TVSHOWS -> listOf(BaseItemKind.SERIES)
            CollectionType.MUSIC -> listOf(BaseItemKind.MUSIC_ALBUM)
            CollectionType.MUSICVIDEOS -> listOf(BaseItemKind.MUSIC_VIDEO)
            CollectionType.BOOKS -> listOf(BaseItemKind.BOOK, BaseItemKind.AUDIO_BOOK)
            CollectionType.BOXSETS -> listOf(BaseItemKind.BOX_SET)
            else -> null
        }
        return GetItemsRequest(
            userId = s.userId,
            parentId = catId.toUUID(),
            recursive = types != null,
            includeItemTypes = types,
            sortBy = listOf(ItemSortBy.SORT_NAME),
            sortOrder = listOf(if (sort == BrowseSort.NameDesc) SortOrder.DESCENDING else SortOrder.ASCENDING),
            filters = if (filter == BrowseFilter.Unwatched) listOf(ItemFilter.IS_UNPLAYED) else null,
            genres = (filter as? BrowseFilter.Genre)?.let { listOf(it.name) },
        )
    }

    private fun card(s: JellyfinSession, dto: BaseItemDto) = MediaCard(
        id = dto.id.wire(),
        name = dto.name.orEmpty(),
        itemType = dto.type.serialName,
        isFolder = dto.isFolder == true,
        subtitle = when (dto.type) {
            // Gives "Show · S1E3", or null when both the series name and episode number are
            // missing.
            BaseItemKind.EPISODE -> listOfNotNull(dto.seriesName, episodeNumber(dto)).joinToString(" · ").ifEmpty { null }
            // Audio shows the album artist, else the first listed artist.
            BaseItemKind.AUDIO, BaseItemKind.MUSIC_ALBUM -> dto.albumArtist ?: dto.artists?.firstOrNull()
            else -> dto.productionYear?.toString()
        },
        imageUrl = imageUrl(s, dto, ImageType.PRIMARY, dto.imageTags?.get(ImageType.PRIMARY)),
        played = dto.userData?.played == true,
        resumePositionMs = ticksToMs(dto.userData?.playbackPositionTicks),
        runtimeMs = ticksToMs(dto.runTimeTicks),
    )

    /**
     * Without a tag there is no URL; images are requested at most 600 pixels high.
     */
    private fun imageUrl(s: JellyfinSession, dto: BaseItemDto, type: ImageType, tag: String?): String? =
        tag?.let { s.api.imageApi.getItemImageUrl(itemId = dto.id, imageType = type, tag = it, maxHeight = IMAGE_HEIGHT) }

    /**
     * Gives "S2E5" when both indexes exist, "E5" without a season index, and null without an
     * episode index.
     */
    private fun episodeNumber(dto: BaseItemDto): String? =
        dto.indexNumber?.let { e -> dto.parentIndexNumber?.let { "S${it}E$e" } ?: "E$e" }

    /**
     * When there is no dot, substringAfterLast returns the whole string, so a bare container value
     * such as "cbz" still matches.
     */
    private fun isComicFile(path: String?): Boolean = path?.substringAfterLast('.')?.lowercase() in COMIC_EXTENSIONS

    /**
     * Null counts as 0, and integer division truncates, e.g. 15,999 ticks becomes 1 ms.
     */
    private fun ticksToMs(ticks: Long?): Long = (ticks ?: 0L) / TICKS_PER_MS

    private companion object {
        const val PAGE_SIZE = 60
        const val RESUME_LIMIT = 50
        const val IMAGE_HEIGHT = 600
        /**
         * Jellyfin ticks are 100 ns each, which makes 10,000 per millisecond.
         */
        const val TICKS_PER_MS = 10_000L
        /** The provider id under which the family's server keeps an applied purchase list's title: its store link. */
        const val PURCHASED_ID = "CalroliaPurchased"
        /**
         * Extra fields requested for every card-producing query.
         */
        val CARD_FIELDS = listOf(ItemFields.PRIMARY_IMAGE_ASPECT_RATIO, ItemFields.CHILD_COUNT)
        val PLAY_ORDER = listOf(ItemSortBy.PARENT_INDEX_NUMBER, ItemSortBy.INDEX_NUMBER, ItemSortBy.SORT_NAME)
        /**
         * Compared against BaseItemKind serial names as they arrive from callers.
         */
        val ORDERED_KINDS = setOf("Series", "Season", "MusicAlbum")
        val COMIC_EXTENSIONS = setOf("cbz", "cbr", "cb7", "cbt")
    }
}
