package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs

// This file shows part 22 of 30 of RemoteEnableController. This part works out the desired
// remote state from the hub's answer and applies it locally, then records the stamp.
// Members used here that are declared in other parts:
//   private fun logDesired(message: String)
class RemoteEnableController(
    private val prefs: AppPrefs,
    private val remoteControlAllowed: suspend () -> Boolean,
) {

    /** Apply the household's desired-state intent. */
    suspend fun applyDesiredState(
        work: HubWork,
    ): DesiredAction {
        // Any other work returns here, before prefs are read or the hub is asked.
        if (work !is HubWork.Answered) return DesiredAction.Nothing

        // An unreadable stamp is passed on as null instead of failing the whole step.
        val seenAt = runCatching { prefs.remoteDesiredSeenAt() }.getOrNull()
        val action = desiredAction(
            desired = work.desired,
            desiredUpdatedAt = work.desiredUpdatedAt,
            seenStamp = seenAt,
            hubHonours = remoteControlAllowed(),
        )

        // Who asked for it goes into the log line.
        val by = work.desiredBy?.takeIf { it.isNotBlank() }
        val who = if (by != null) " (asked for by $by)" else ""

        // A failed write banks no stamp.
        val settled = when (action) {
            DesiredAction.HonourOn -> {
                logDesired("the household asked for watch-from-anywhere ON$who - clearing this machine's off marker")
                runCatching { prefs.saveRemoteTurnedOff(false) }.isSuccess
            }
            DesiredAction.HonourOff -> {
                logDesired("the household settled watch-from-anywhere OFF$who - mirroring it on this machine")
                runCatching { prefs.saveRemoteTurnedOff(true) }.isSuccess
            }
            DesiredAction.Adopt -> {
                logDesired("adopting a standing desired-ON$who without acting on it - first intent this hub has seen")
                // Adopt changes nothing locally but counts as settled, so its stamp is still
                // recorded when banksTheStamp allows.
                true
            }
            DesiredAction.RefusedByHub -> {
                logDesired("a device asked to turn remote on$who; this hub has \"let your other devices turn remote on and off\" switched off")
                // A refusal never records the stamp, so the same intent is weighed again on the
                // next answer.
                false
            }
            DesiredAction.Nothing -> false
        }

        // Record the stamp only when the action was applied and banks it.
        if (settled && action.banksTheStamp) {
            // Saved only after the local write succeeded; if this save fails, the next answer
            // repeats the same action.
            runCatching { prefs.saveRemoteDesiredSeenAt(work.desiredUpdatedAt) }
        }
        return action
    }
}
