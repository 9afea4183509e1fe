package com.calrolia.tv.remote

import com.calrolia.tv.data.AppPrefs

/**
 * Raises or clears the household's desired-ingress flag for the home server, which its hub (this PC or the
 * companion on the server box) honours on its next poll. Throws with a showable message when it cannot.
 */
class RemoteDesiredRequester(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
) {
    suspend fun request(mode: DesiredIngress) {
        val token = accounts.sessionToken() ?: throw IllegalStateException("Sign in to your Calrolia account first.")
        val summary = when (val me = control.accountMe(token)) {
            is CpResult.Ok -> me.value
            is CpResult.Error -> throw IllegalStateException(me.message)
        }
        val homeServerId = summary.homeServerIdFor(runCatching { prefs.serverId() }.getOrNull())
            ?: summary.servers.singleOrNull()?.homeServerId
            ?: throw IllegalStateException("This server isn't on your Calrolia account yet.")
        when (val r = control.setDesiredIngress(token, homeServerId, mode)) {
            is CpResult.Ok -> Unit
            is CpResult.Error -> throw IllegalStateException(r.message)
        }
    }
}
