package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.source.ScopedCredential
import com.calrolia.tv.source.SyncOutcome
import com.calrolia.tv.sync.WatchStateBaseline
import com.calrolia.tv.sync.WatchStateBaselineStore
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.serializer.toUUID
import org.jellyfin.sdk.model.serializer.toUUIDOrNull

/**
 * Keeps watch state in step between the household's two Jellyfin users: the owner of the stored sign-in and
 * Calrolia's scoped account, over the libraries shared away from home. A three-way merge against the last
 * agreed [baseline]: a side that changed since then wins; with no baseline for an item, played wins.
 * Each cycle runs on [scope], so a caller that stops waiting does not cut a cycle off halfway.
 */
class WatchStateSyncEngine(
    private val jellyfin: Jellyfin,
    private val prefs: AppPrefs,
    private val sessions: LibraryScopeRepository,
    private val baseline: WatchStateBaselineStore,
    private val scope: CoroutineScope,
) {
    private val running = Mutex()

    @Volatile private var scopedToken: String? = null

    /** One sync cycle; [SyncOutcome.AlreadyRunning] when one is still under way. */
    suspend fun syncNow(): SyncOutcome {
        if (!running.tryLock()) return SyncOutcome.AlreadyRunning
        // ATOMIC: the block starts even on a cancelled scope, so the lock is always released.
        return scope.async(start = CoroutineStart.ATOMIC) {
            try {
                cycle()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SyncOutcome.Failed(e.message ?: e.javaClass.simpleName)
            } finally {
                running.unlock()
            }
        }.await()
    }

    private suspend fun cycle(): SyncOutcome {
        val connection = prefs.connection() ?: return SyncOutcome.NotConfigured
        val scoped = prefs.scopedRemoteUser() ?: return SyncOutcome.NotConfigured
        val libraries = prefs.reachableLibraries().mapNotNull { it.toUUIDOrNull() }
        if (libraries.isEmpty()) return SyncOutcome.NotConfigured

        val owner = api(connection.serverUrl, connection.accessToken, prefs.deviceId())
        val ownerId = connection.userId.toUUID()
        val scopedId = scoped.userId.toUUID()
        val credential = ScopedCredential(scoped.name, scoped.password)
        val ownerPlayed = played(owner, ownerId, libraries)
        var scopedApi = api(connection.serverUrl, scopedToken ?: mint(credential), scopedDevice())
        val scopedPlayed = try {
            played(scopedApi, scopedId, libraries)
        } catch (e: InvalidStatusException) {
            if (e.status != 401) throw e
            // The scoped account's session was signed out on the server: sign in afresh once.
            scopedApi = api(connection.serverUrl, mint(credential), scopedDevice())
            played(scopedApi, scopedId, libraries)
        }

        val stored = baseline.load()?.takeIf {
            it.ownerUserId == connection.userId && it.scopedUserId == scoped.userId && it.serverId == connection.serverId
        }
        val before = stored?.played.orEmpty()
        val agreed = mutableMapOf<String, Boolean>()
        var ownerWrites = 0
        var scopedWrites = 0
        var merged = 0
        // Only items both users can see are shared; the owner's other libraries stay out of it.
        for ((id, mine) in ownerPlayed) {
            val theirs = scopedPlayed[id] ?: continue
            if (mine == theirs) {
                agreed[id] = mine
                continue
            }
            val was = before[id]
            val target = when {
                was == null -> true
                mine != was -> mine
                else -> theirs
            }
            val itemId = id.toUUID()
            if (mine != target) {
                mark(owner, ownerId, itemId, target)
                ownerWrites++
            }
            if (theirs != target) {
                mark(scopedApi, scopedId, itemId, target)
                scopedWrites++
            }
            agreed[id] = target
            merged++
        }
        baseline.save(WatchStateBaseline(connection.serverId, connection.userId, scoped.userId, agreed))
        return SyncOutcome.Synced(
            ownerWrites = ownerWrites,
            scopedWrites = scopedWrites,
            reseeded = stored == null,
            mergedItems = merged,
        )
    }

    private suspend fun mint(credential: ScopedCredential): String =
        sessions.mintAccessToken(credential, PURPOSE).also { scopedToken = it }

    /** The scoped account signs in as a device of its own for this purpose (see [LibraryScopeRepository.mintAccessToken]). */
    private suspend fun scopedDevice(): String = "${prefs.deviceId()}-$PURPOSE"

    private fun api(baseUrl: String, token: String, deviceId: String): ApiClient =
        jellyfin.createApi(baseUrl, token, deviceInfo = DeviceInfo(id = deviceId, name = deviceName()))

    /** Item id → played for every playable video [userId] sees in [libraries]. */
    private suspend fun played(api: ApiClient, userId: UUID, libraries: List<UUID>): Map<String, Boolean> {
        val out = mutableMapOf<String, Boolean>()
        for (library in libraries) {
            var start = 0
            while (true) {
                val page = api.itemsApi.getItems(
                    userId = userId,
                    parentId = library,
                    recursive = true,
                    includeItemTypes = VIDEO_KINDS,
                    enableUserData = true,
                    enableImages = false,
                    startIndex = start,
                    limit = PAGE,
                ).content
                page.items.forEach { out[it.id.wire()] = it.userData?.played ?: false }
                start += page.items.size
                if (page.items.isEmpty() || start >= page.totalRecordCount) break
            }
        }
        return out
    }

    private suspend fun mark(api: ApiClient, userId: UUID, itemId: UUID, played: Boolean) {
        if (played) api.playStateApi.markPlayedItem(itemId = itemId, userId = userId)
        else api.playStateApi.markUnplayedItem(itemId = itemId, userId = userId)
    }

    private companion object {
        const val PURPOSE = "watch-sync"
        const val PAGE = 500
        val VIDEO_KINDS = listOf(BaseItemKind.MOVIE, BaseItemKind.EPISODE, BaseItemKind.VIDEO, BaseItemKind.MUSIC_VIDEO)
    }
}
