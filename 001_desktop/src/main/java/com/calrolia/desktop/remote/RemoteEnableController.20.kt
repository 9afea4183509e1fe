package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.isRouteAbsent

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
    private val desiredStateEnabled: () -> Boolean,
) {

    /** Reads what the hub has decided about us, and resolves our own home server id. Every failure is
     *  a value: a 404 means "not set up yet" and backs off like nothing-to-do; other errors read as
     *  unavailable. */
    private suspend fun readHub(): HubReading {
        // The desired-state check comes first, so when it is off no token lookup, prefs read or
        // network call happens.
        if (!desiredStateEnabled()) return HubReading(HubWork.NoChannel)
        // Stood down for the companion: stand down rather than authenticate at all.
        if (stoodDownForCompanion()) return HubReading(HubWork.NoWork)
        val token = accounts.sessionToken() ?: return HubReading(HubWork.NoWork)   // not signed in: nothing to poll with
        // A failing prefs read counts the same as having no server configured.
        val conn = runCatching { prefs.connection()?.serverUrl }.getOrNull()
        if (conn.isNullOrBlank()) return HubReading(HubWork.NoWork)                // no Jellyfin server yet
        // The publisher record id remembered from an earlier read, if any.
        val authenticatedAs = runCatching { prefs.publisherRecordId() }.getOrNull()

        // The account's publisher record.
        val summary = when (val me = control.accountMe(token)) {
            is CpResult.Ok          -> me.value
            is CpResult.Error       -> return HubReading(
                if (me.isAuthExpired()) HubWork.Unauthorized else HubWork.Unavailable,
                stateProves = RecordEvidence.NoVerdict,
                recordId = authenticatedAs,
            )
        }
        val reading = accountRecordReading(summary, authenticatedAs, myJellyfinServerId())
        // A read that learns a different record id remembers it; a failed save is ignored.
        val usable = reading.learn ?: authenticatedAs
        // Only a changed id is written. The learned id is still used for this read even if saving
        // it fails.
        reading.learn?.let { if (it != authenticatedAs) runCatching { prefs.savePublisherRecordId(it) } }

        // What to ask about is the account's home server id for the local Jellyfin server id. Without
        // one there is no question to ask yet, so this backs off without asking.
        val homeServerId = summary.homeServerIdFor(myJellyfinServerId())
            ?: return HubReading(HubWork.NoWork, stateProves = reading.evidence, recordId = usable)

        return when (val poll = control.hubPoll(token, homeServerId)) {
            is CpResult.Ok -> HubReading(
                HubWork.Answered(poll.value.desiredIngress, poll.value.desiredUpdatedAt, poll.value.desiredBy, poll.value.hasScope, poll.value.pendingReissues, poll.value.lapsedReissuePurposes, homeServerId),
                stateProves = reading.evidence, recordId = usable,
            )
            is CpResult.Error -> {
                // A 404 is "this device has no hub state yet", backed off like nothing-to-do.
                val reading = when {
                    // Checked first, so an expired session reads as Unauthorized whatever its
                    // status code.
                    poll.isAuthExpired() -> HubWork.Unauthorized
                    // Checked before the plain 404 test, so any response this matches reads as
                    // NoChannel rather than NoWork.
                    isRouteAbsent(poll) -> HubWork.NoChannel                      // control plane without this route
                    poll.status == 404 -> HubWork.NoWork                          // "not set up yet"
                    else -> HubWork.Unavailable
                }
                // Record evidence uses the learned-or-remembered id, not only the one read from
                // prefs.
                HubReading(reading, stateProves = pollRecordEvidence(poll, homeServerId, usable), recordId = usable)
            }
        }
    }

}
