package com.calrolia.tv.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.offline.DownloadQuality
import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.source.BackendKind
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The stored server sign-in: where the server is and who this app is signed in as. */
data class StoredConnection(
    val serverUrl: String,
    val accessToken: String,
    val userId: String,
    val serverId: String?,
    val backendKind: BackendKind,
)

/** The home server reached from away: its funnel host and the scoped token and user it was paired with. */
data class RemoteAccess(val hostname: String, val token: String, val userId: String?)

/** Calrolia's own scoped account on the home server, used for away-from-home viewers. */
data class ScopedRemoteUser(val userId: String, val name: String, val password: String)

/**
 * The app's persistent preferences over one DataStore. Jellyfin sessions and app settings share it,
 * and [com.calrolia.tv.remote.AccountStore] may share the same instance (one active DataStore per file).
 */
class AppPrefs(private val dataStore: DataStore<Preferences>) {

    /** The stored server sign-in, or null when any part of it is missing. */
    suspend fun connection(): StoredConnection? {
        val p = read()
        return StoredConnection(
            serverUrl = p[SERVER_URL] ?: return null,
            accessToken = p[ACCESS_TOKEN] ?: return null,
            userId = p[USER_ID] ?: return null,
            serverId = p[SERVER_ID],
            backendKind = p[BACKEND_KIND]?.let(::backendKindOrNull) ?: BackendKind.JELLYFIN,
        )
    }

    /** Stores the server sign-in; a null [serverId] removes any stored one. */
    suspend fun saveConnection(
        serverUrl: String,
        accessToken: String,
        userId: String,
        serverId: String?,
        backendKind: BackendKind = BackendKind.JELLYFIN,
    ) = edit {
        it[SERVER_URL] = serverUrl
        it[ACCESS_TOKEN] = accessToken
        it[USER_ID] = userId
        it.put(SERVER_ID, serverId)
        it[BACKEND_KIND] = backendKind.name
    }

    /**
     * Forgets the server sign-in and what belongs to it. The Funnel ports still owed and the hub yield
     * are kept as the funnel basis, so a later teardown can still find them without a server.
     */
    internal suspend fun clearConnection() = edit {
        it[BASIS_PORTS] = (it[PENDING_PORTS].orEmpty() + it[BASIS_PORTS].orEmpty())
        it.put(BASIS_HUB_YIELD, it[HUB_YIELD] ?: it[BASIS_HUB_YIELD])
        listOf(SERVER_URL, ACCESS_TOKEN, USER_ID, SERVER_ID, BACKEND_KIND, LOCAL_ADDRESS, SERVER_TYPE)
            .forEach { key -> it.remove(key) }
        it.remove(REACHABLE)
    }

    /** The Jellyfin server id of the stored connection. */
    suspend fun serverId(): String? = read()[SERVER_ID]

    internal suspend fun saveServerId(id: String) = edit { it[SERVER_ID] = id }

    /** This install's device id, made once and kept. */
    suspend fun deviceId(): String {
        read()[DEVICE_ID]?.let { return it }
        var id = ""
        edit { id = it[DEVICE_ID] ?: UUID.randomUUID().toString().also { new -> it[DEVICE_ID] = new } }
        return id
    }

    /** Where the stored server was found and whether it is on this network ([SERVER_TYPE_LOCAL]). */
    fun savedLocalAddress(): Flow<String?> = dataStore.data.map { it[LOCAL_ADDRESS] }

    fun savedServerType(): Flow<String?> = dataStore.data.map { it[SERVER_TYPE] }

    internal suspend fun saveServerAddress(address: String, type: String) = edit {
        it[LOCAL_ADDRESS] = address
        it[SERVER_TYPE] = type
    }

    /** Library ids that away-from-home viewers may reach. */
    suspend fun reachableLibraries(): Set<String> = read()[REACHABLE].orEmpty()

    suspend fun saveReachableLibraries(ids: Set<String>) = edit { it[REACHABLE] = ids }

    suspend fun remoteAccess(): RemoteAccess? {
        val p = read()
        return RemoteAccess(p[REMOTE_HOST] ?: return null, p[REMOTE_TOKEN] ?: return null, p[REMOTE_USER_ID])
    }

    internal suspend fun saveRemoteAccess(access: RemoteAccess) = edit {
        it[REMOTE_HOST] = access.hostname
        it[REMOTE_TOKEN] = access.token
        it.put(REMOTE_USER_ID, access.userId)
    }

    suspend fun clearRemoteAccess() = edit {
        it.remove(REMOTE_HOST)
        it.remove(REMOTE_TOKEN)
        it.remove(REMOTE_USER_ID)
    }

    suspend fun scopedRemoteUser(): ScopedRemoteUser? {
        val p = read()
        return ScopedRemoteUser(p[SCOPED_ID] ?: return null, p[SCOPED_NAME] ?: return null, p[SCOPED_PASSWORD] ?: return null)
    }

    internal suspend fun saveScopedRemoteUser(user: ScopedRemoteUser?) = edit {
        it.put(SCOPED_ID, user?.userId)
        it.put(SCOPED_NAME, user?.name)
        it.put(SCOPED_PASSWORD, user?.password)
    }

    /** The kind of the home server this device was paired with from away. */
    internal suspend fun remoteServerKind(): BackendKind? = read()[REMOTE_KIND]?.let(::backendKindOrNull)

    suspend fun saveRemoteServerKind(kind: BackendKind) = edit { it[REMOTE_KIND] = kind.name }

    /** Whether the owner switched remote access off; such a switch is never undone automatically. */
    suspend fun remoteTurnedOff(): Boolean = read()[REMOTE_OFF] ?: false

    suspend fun saveRemoteTurnedOff(off: Boolean) = edit { it[REMOTE_OFF] = off }

    /** Whether this hub honours a remote turn-on from the control plane; allowed until switched off. */
    suspend fun remoteControlAllowed(): Boolean = read()[CONTROL_ALLOWED] ?: true

    val canControlRemote: Flow<Boolean> = dataStore.data.map { it[CONTROL_ALLOWED] ?: true }

    internal suspend fun saveRemoteControlAllowed(allowed: Boolean) = edit { it[CONTROL_ALLOWED] = allowed }

    suspend fun remoteDesiredSeenAt(): String? = read()[DESIRED_SEEN_AT]

    /** A null [stamp] clears it. */
    suspend fun saveRemoteDesiredSeenAt(stamp: String?) = edit { it.put(DESIRED_SEEN_AT, stamp) }

    suspend fun publisherRecordId(): String? = read()[PUBLISHER_ID]

    suspend fun savePublisherRecordId(id: String) = edit { it[PUBLISHER_ID] = id }

    suspend fun publisherRecordGone(): String? = read()[PUBLISHER_GONE]

    /** A null [recordId] lifts the verdict. */
    suspend fun savePublisherRecordGone(recordId: String?) = edit { it.put(PUBLISHER_GONE, recordId) }

    suspend fun reportedScopedToken(): String? = read()[REPORTED_TOKEN]

    suspend fun saveReportedScopedToken(token: String) = edit { it[REPORTED_TOKEN] = token }

    suspend fun hubYield(): String? = read()[HUB_YIELD]

    suspend fun funnelBasisHubYield(): String? = read()[BASIS_HUB_YIELD]

    suspend fun saveHubYield(value: String?) = edit { it.put(HUB_YIELD, value) }

    suspend fun pendingFunnelPorts(): Set<Int> = read()[PENDING_PORTS].toPorts()

    suspend fun savePendingFunnelPorts(ports: Set<Int>) =
        edit { it[PENDING_PORTS] = ports.mapTo(LinkedHashSet()) { p -> p.toString() } }

    suspend fun funnelBasisPorts(): Set<Int> = read()[BASIS_PORTS].toPorts()

    suspend fun clearFunnelBasis() = edit {
        it.remove(BASIS_PORTS)
        it.remove(BASIS_HUB_YIELD)
    }

    /** The stored download settings; what was never set keeps its default. */
    suspend fun downloadSettings(): DownloadSettings {
        val p = read()
        val defaults = DownloadSettings()
        return DownloadSettings(
            defaultQuality = p[DOWNLOAD_QUALITY]?.let { q -> DownloadQuality.entries.firstOrNull { it.name == q } } ?: defaults.defaultQuality,
            budgetBytes = p[DOWNLOAD_BUDGET]?.toLongOrNull() ?: defaults.budgetBytes,
            deleteWatched = p[DOWNLOAD_DELETE_WATCHED] ?: defaults.deleteWatched,
            keepLastEpisodes = p[DOWNLOAD_KEEP_EPISODES]?.toIntOrNull() ?: defaults.keepLastEpisodes,
        )
    }

    suspend fun saveDownloadSettings(settings: DownloadSettings) = edit {
        it[DOWNLOAD_QUALITY] = settings.defaultQuality.name
        it.put(DOWNLOAD_BUDGET, settings.budgetBytes?.toString())
        it[DOWNLOAD_DELETE_WATCHED] = settings.deleteWatched
        it.put(DOWNLOAD_KEEP_EPISODES, settings.keepLastEpisodes?.toString())
    }

    /** The remembered who-am-I household member. */
    suspend fun rememberedMemberId(): String? = read()[MEMBER_ID]

    suspend fun saveRememberedMemberId(id: String?) = edit { it.put(MEMBER_ID, id) }

    suspend fun audioLanguage(): String? = read()[AUDIO_LANGUAGE]

    /** A null code clears the preference. */
    suspend fun saveAudioLanguage(code: String?) = edit { it.put(AUDIO_LANGUAGE, code) }

    suspend fun subtitleLanguage(): String? = read()[SUBTITLE_LANGUAGE]

    suspend fun saveSubtitleLanguage(code: String?) = edit { it.put(SUBTITLE_LANGUAGE, code) }

    /** Next-up plays on by default. */
    suspend fun autoPlayNextEnabled(): Boolean = read()[AUTO_PLAY_NEXT] ?: true

    suspend fun saveAutoPlayNextEnabled(on: Boolean) = edit { it[AUTO_PLAY_NEXT] = on }

    /** Skip buttons are offered by default. */
    suspend fun skipPromptsEnabled(): Boolean = read()[SKIP_PROMPTS] ?: true

    suspend fun saveSkipPromptsEnabled(on: Boolean) = edit { it[SKIP_PROMPTS] = on }

    /** Volume normalization is off by default. */
    suspend fun volumeNormalization(): Boolean = read()[VOLUME_NORMALIZATION] ?: false

    val volumeNormalizationFlow: Flow<Boolean> = dataStore.data.map { it[VOLUME_NORMALIZATION] ?: false }

    suspend fun saveVolumeNormalization(on: Boolean) = edit { it[VOLUME_NORMALIZATION] = on }

    /** One Store wall's visibility. */
    suspend fun saveStoreWallEnabled(wallId: String, on: Boolean) =
        edit { it[booleanPreferencesKey("store_wall_$wallId")] = on }

    /** The sort saved for library [catId]; null when none was saved. */
    suspend fun librarySort(catId: String): BrowseSort? =
        read()[stringPreferencesKey("library_sort_$catId")]?.let { name -> BrowseSort.entries.firstOrNull { it.name == name } }

    suspend fun saveLibrarySort(catId: String, sort: BrowseSort) =
        edit { it[stringPreferencesKey("library_sort_$catId")] = sort.name }

    suspend fun personalVideoPreviews(): Boolean = read()[VIDEO_PREVIEWS] ?: false

    suspend fun savePersonalVideoPreviews(on: Boolean) = edit { it[VIDEO_PREVIEWS] = on }

    val closeToTrayFlow: Flow<Boolean> = dataStore.data.map { it[CLOSE_TO_TRAY] ?: false }

    suspend fun saveCloseToTray(on: Boolean) = edit { it[CLOSE_TO_TRAY] = on }

    suspend fun quitWarningSilenced(): Boolean = read()[QUIT_WARNING_SILENCED] ?: false

    suspend fun saveQuitWarningSilenced(on: Boolean) = edit { it[QUIT_WARNING_SILENCED] = on }

    private suspend fun read(): Preferences = dataStore.data.first()

    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        dataStore.edit { block(it) }
    }

    private fun Set<String>?.toPorts(): Set<Int> = orEmpty().mapNotNullTo(LinkedHashSet()) { it.toIntOrNull() }

    private fun <T> MutablePreferences.put(key: Preferences.Key<T>, value: T?) {
        if (value == null) remove(key) else this[key] = value
    }

    private fun backendKindOrNull(name: String): BackendKind? = BackendKind.entries.firstOrNull { it.name == name }

    companion object {
        /** [savedServerType] of a server on this network. */
        const val SERVER_TYPE_LOCAL = "local"

        internal const val SERVER_TYPE_REMOTE = "remote"

        private val SERVER_URL = stringPreferencesKey("server_url")
        private val ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val USER_ID = stringPreferencesKey("user_id")
        private val SERVER_ID = stringPreferencesKey("server_id")
        private val BACKEND_KIND = stringPreferencesKey("backend_kind")
        private val DEVICE_ID = stringPreferencesKey("device_id")
        private val LOCAL_ADDRESS = stringPreferencesKey("local_address")
        private val SERVER_TYPE = stringPreferencesKey("server_type")
        private val REACHABLE = stringSetPreferencesKey("reachable_libraries")
        private val REMOTE_HOST = stringPreferencesKey("remote_hostname")
        private val REMOTE_TOKEN = stringPreferencesKey("remote_token")
        private val REMOTE_USER_ID = stringPreferencesKey("remote_user_id")
        private val REMOTE_KIND = stringPreferencesKey("remote_server_kind")
        private val SCOPED_ID = stringPreferencesKey("scoped_user_id")
        private val SCOPED_NAME = stringPreferencesKey("scoped_user_name")
        private val SCOPED_PASSWORD = stringPreferencesKey("scoped_user_password")
        private val REMOTE_OFF = booleanPreferencesKey("remote_turned_off")
        private val CONTROL_ALLOWED = booleanPreferencesKey("remote_control_allowed")
        private val DESIRED_SEEN_AT = stringPreferencesKey("remote_desired_seen_at")
        private val PUBLISHER_ID = stringPreferencesKey("publisher_record_id")
        private val PUBLISHER_GONE = stringPreferencesKey("publisher_record_gone")
        private val REPORTED_TOKEN = stringPreferencesKey("reported_scoped_token")
        private val HUB_YIELD = stringPreferencesKey("hub_yield")
        private val BASIS_HUB_YIELD = stringPreferencesKey("funnel_basis_hub_yield")
        private val PENDING_PORTS = stringSetPreferencesKey("pending_funnel_ports")
        private val BASIS_PORTS = stringSetPreferencesKey("funnel_basis_ports")
        private val MEMBER_ID = stringPreferencesKey("remembered_member_id")
        private val AUDIO_LANGUAGE = stringPreferencesKey("audio_language")
        private val SUBTITLE_LANGUAGE = stringPreferencesKey("subtitle_language")
        private val AUTO_PLAY_NEXT = booleanPreferencesKey("auto_play_next")
        private val SKIP_PROMPTS = booleanPreferencesKey("skip_prompts")
        private val VOLUME_NORMALIZATION = booleanPreferencesKey("volume_normalization")
        private val VIDEO_PREVIEWS = booleanPreferencesKey("personal_video_previews")
        private val CLOSE_TO_TRAY = booleanPreferencesKey("close_to_tray")
        private val QUIT_WARNING_SILENCED = booleanPreferencesKey("quit_warning_silenced")
        private val DOWNLOAD_QUALITY = stringPreferencesKey("download_quality")
        private val DOWNLOAD_BUDGET = stringPreferencesKey("download_budget_bytes")
        private val DOWNLOAD_DELETE_WATCHED = booleanPreferencesKey("download_delete_watched")
        private val DOWNLOAD_KEEP_EPISODES = stringPreferencesKey("download_keep_last_episodes")
    }
}
