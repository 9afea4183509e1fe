package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.data.ServerIdentityProbe
import com.calrolia.tv.server.ServerIdentity

/** Re-probe the server, returning its identity (falling back to the current one if the probe
 *  fails). */
internal class ServerIdentityRefresher(
    private val settingsServer: MutableState<String>,
    private val settingsIdentity: MutableState<ServerIdentity>,
) {
    /**
     * Any probe exception yields the fallback, which is read only after the probe finishes, so it
     * reflects current settings.
     */
    suspend operator fun invoke(): ServerIdentity = runCatching {
        ServerIdentityProbe(deps.prefs).refresh(settingsServerValue(settingsServer))
    }.getOrDefault(settingsIdentityValue(settingsIdentity))
}

private fun settingsServerValue(settingsServer: MutableState<String>): String = settingsServer.value

private fun settingsIdentityValue(settingsIdentity: MutableState<ServerIdentity>): ServerIdentity =
    settingsIdentity.value
