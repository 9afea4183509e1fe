/*
 * Mirrors the download manager's items, pending reports, storage figures and parked sets, plus
 * account entitlement and saved settings, into one immutable snapshot for the UI. At construction,
 * five coroutines start on the injected scope and keep that snapshot current. UI actions launch
 * coroutines that call the manager or prefs and then patch only their own fields. Every write goes
 * through _state.update, so concurrent coroutines do not overwrite each other's fields.
 */
package com.calrolia.desktop.downloads

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.offline.DownloadCoordinator
import com.calrolia.tv.offline.DownloadManager
import com.calrolia.tv.offline.DownloadOrder
import com.calrolia.tv.offline.DownloadQuality
import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.offline.OfflineDownload
import com.calrolia.tv.offline.RequestOutcome
import com.calrolia.tv.offline.asDownloadRequest
import com.calrolia.tv.offline.strandedHere
import com.calrolia.tv.remote.AccountStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The desktop app's downloads state: wraps a [DownloadManager] and [DownloadCoordinator] and exposes
 * the result as a [StateFlow] for the Downloads page.
 */
class DesktopDownloadsState(
    private val downloads: DownloadManager,
    private val coordinator: DownloadCoordinator,
    private val prefs: AppPrefs,
    private val accounts: AccountStore,
    private val scope: CoroutineScope,
    /** Root directory of the downloads. */
    val root: File,
    /** Emits on identity changes; each emission reopens the catalog and refreshes storage. */
    identityChanged: Flow<Unit> = emptyFlow(),
) {

    private val _state = MutableStateFlow(DesktopDownloadsUi())
    val state: StateFlow<DesktopDownloadsUi> = _state.asStateFlow()

    init {
        scope.launch {
            // collectLatest cancels an unfinished refreshStorage when a newer manager state
            // arrives, so only the storage read for the latest item list completes.
            downloads.state.collectLatest { s ->
                _state.update {
                    it.copy(
                        items = s.items.values.sortedWith(DownloadOrder.DISPLAY_ORDER),
                        // Pending reports whose recorded state is already played.
                        watched = s.pendingReports.filterValues { it.recorded.played }.keys,
                    )
                }
                // Storage is reread on every item change so that the byte figures follow the list
                // just shown.
                refreshStorage()
            }
        }
        scope.launch {
            accounts.state.collectLatest { account ->
                _state.update { it.copy(entitled = account.entitled) }
            }
        }
        scope.launch { reloadSettings() }
        scope.launch {
            // On startup the catalog is opened first and storage is read only after it returns.
            downloads.catalog()
            refreshStorage()
        }
        scope.launch {
            // Plain collect rather than collectLatest, so each identity emission's catalog and
            // refresh run to the end, one after another.
            identityChanged.collect {
                downloads.catalog()
                refreshStorage()
            }
        }
    }

    // ── requests + controls ───────────────────────────────────────────────────

    /** Queues a download of [detail] as [itemId]; [quality] overrides the default when given. */
    fun request(itemId: String, detail: MediaDetail, quality: DownloadQuality? = null) {
        scope.launch {
            val outcome = downloads.request(detail.asDownloadRequest(itemId, quality))
            // Any outcome other than Refused sets message to null, so a successful request also
            // clears an older error. For example, Queued clears the message and wakes the
            // coordinator, while Refused shows its text and does not wake it.
            _state.update { it.copy(message = (outcome as? RequestOutcome.Refused)?.message) }
            if (outcome is RequestOutcome.Queued) coordinator.wake()
        }
    }

    /** Requests [item] again. */
    fun retry(item: OfflineDownload) {
        scope.launch {
            val outcome = downloads.request(item.asDownloadRequest())
            _state.update { it.copy(message = (outcome as? RequestOutcome.Refused)?.message) }
            if (outcome is RequestOutcome.Queued) coordinator.wake()
        }
    }

    fun pause(itemId: String) {
        // This updates nothing directly; the snapshot changes only through the downloads.state
        // collector started in init.
        scope.launch { downloads.pause(itemId) }
    }

    fun remove(itemId: String) {
        scope.launch { downloads.remove(itemId) }
    }

    fun removeAll() {
        scope.launch { downloads.removeAll() }
    }

    fun dismissMessage() {
        // Runs synchronously rather than in a coroutine, so the message clears at once.
        _state.update { it.copy(message = null) }
    }

    // ── settings ──

    fun setDefaultQuality(quality: DownloadQuality) = save { it.copy(defaultQuality = quality) }

    fun setBudgetBytes(bytes: Long?) = save { it.copy(budgetBytes = bytes) }

    fun setDeleteWatched(on: Boolean) = save { it.copy(deleteWatched = on) }

    /** Saves the setting, then applies retention right away and refreshes storage. */
    fun setKeepLastEpisodes(keep: Int?) {
        scope.launch {
            // Reads the persisted settings rather than _state.value. Retention then runs before
            // the storage refresh, so the freed bytes appear in the figures.
            val next = prefs.downloadSettings().copy(keepLastEpisodes = keep)
            prefs.saveDownloadSettings(next)
            _state.update { it.copy(settings = next) }
            downloads.applyRetention()
            refreshStorage()
        }
    }

    private fun save(edit: (DownloadSettings) -> DownloadSettings) {
        scope.launch {
            // Each edit builds on the settings read from prefs, not on the snapshot in state.
            val next = edit(prefs.downloadSettings())
            prefs.saveDownloadSettings(next)
            _state.update { it.copy(settings = next) }
            refreshStorage()
            // Each plain settings change wakes the coordinator, whereas setKeepLastEpisodes
            // applies retention instead.
            coordinator.wake()
        }
    }

    /**
     * Called only once, from init; later changes update settings directly through save and
     * setKeepLastEpisodes.
     */
    private suspend fun reloadSettings() {
        val settings = prefs.downloadSettings()
        _state.update { it.copy(settings = settings) }
    }

    /** Forgets the parked sets stranded on this install, then refreshes storage. */
    fun forgetStranded() {
        scope.launch {
            // Uses the parked list from the last refreshStorage, so sets parked after that refresh
            // are left until a later call.
            for (set in strandedHere(_state.value.parked)) {
                downloads.forgetParked(set.serverId, set.userId)
            }
            refreshStorage()
        }
    }

    private suspend fun refreshStorage() {
        // The two suspend reads run in sequence, so the byte figures and the parked list may come
        // from slightly different moments.
        val a = downloads.storage()
        val parked = downloads.parkedSets()
        // One atomic step after both reads, so a newer list of items written meanwhile is not put back.
        _state.update {
            it.copy(
                usedBytes = a.usedBytes,
                remainingBytes = a.remainingBytes,
                deviceFreeBytes = a.deviceFreeBytes,
                reserveBytes = a.reserveBytes,
                parked = parked,
            )
        }
    }
}
