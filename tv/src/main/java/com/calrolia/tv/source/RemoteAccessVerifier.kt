package com.calrolia.tv.source

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.RemoteAccess
import com.calrolia.tv.data.deviceName
import kotlinx.coroutines.CancellationException
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.DeviceInfo

/** Proves a paired home server answers from away, and keeps the way there when it does. */
class RemoteAccessVerifier(private val jellyfin: Jellyfin, private val prefs: AppPrefs) {

    /** Signs in at the funnel [host] with the scoped [token]; saves the remote access and answers true on success. */
    suspend fun verifyAndSaveRemoteAccess(host: String, token: String, userId: String?): Boolean {
        val me = try {
            val api = jellyfin.createApi(funnelBaseUrl(host), token, deviceInfo = DeviceInfo(id = prefs.deviceId(), name = deviceName()))
            api.userApi.getCurrentUser().content
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return false
        }
        prefs.saveRemoteAccess(RemoteAccess(host, token, userId ?: me.id.toString().replace("-", "")))
        return true
    }
}
