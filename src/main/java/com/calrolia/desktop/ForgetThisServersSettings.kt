package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.seerr.SeerrPresence
import com.calrolia.tv.seerr.SeerrService
import com.calrolia.tv.server.ServerIdentity

/** Forgets the settings that belonged to the server being left: its Seerr service, its identity
 *  and whether this user owns it. */
internal suspend fun forgetThisServersSettings(
    requestsSeerr: SeerrPresence?,
    settingsRequests: MutableState<in SeerrService>,
    settingsIdentity: MutableState<ServerIdentity?>,
    settingsIsOwner: MutableState<in Boolean>,
) {
    requestsSeerr?.forget()
    settingsRequests.value = SeerrService.NotFound
    settingsIdentity.value = null
    settingsIsOwner.value = false
}
