package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs

class RemoteEnableController(
    private val prefs: AppPrefs,
    private val goneRecordStreak: GoneRecordStreak,
) {

    private suspend fun settleRecordVerdict(evidence: RecordEvidence, recordId: String?) {
        // Observed before either branch, so every poll updates the streak.
        val streak = goneRecordStreak.observe(evidence, recordId)
        // A failed read counts as "no verdict published".
        val verdictPublished = runCatching { prefs.publisherRecordGone() }.getOrNull()
        when {
            // Clears only when a verdict is stored. A failed read looks like no verdict, so
            // nothing is lifted.
            evidence == RecordEvidence.Present && verdictPublished != null -> {
                logExposure("the control plane answers for this box's record again - lifting the gone-record verdict")
                runCatching { prefs.savePublisherRecordGone(null) }
            }
            // Skipped when this id is already published, so a long streak logs and writes once
            // rather than every poll. A null id never publishes.
            streak >= goneRecordStreak.needed && recordId != null && verdictPublished != recordId ->
                retireGoneRecord(recordId)
        }
    }

    /**
     * Publishes the gone verdict for [recordId] and clears the remembered
     * remote desired-state timestamp. Each write is attempted even if the
     * previous one failed.
     */
    private suspend fun retireGoneRecord(recordId: String) {
        logExposure(
            "the control plane answered 3 polls running " +
                "that this box's record is gone - watching away from home is off until " +
                "the server is added to the account again",
        )
        runCatching { prefs.savePublisherRecordGone(recordId) }
        runCatching { prefs.saveRemoteDesiredSeenAt(null) }
    }

    /**
     * True when this identity's control-plane record is known gone: the
     * live streak has reached the threshold, or a persisted verdict is
     * stored in prefs.
     */
    suspend fun recordGone(): Boolean =
        goneRecordStreak.reached() ||
            runCatching { prefs.publisherRecordGone() }.getOrNull() != null

    /**
     * Resets the gone streak, clears any persisted gone verdict and stores
     * [homeServerId] as the publisher record id.
     */
    private suspend fun adoptPublisherRecord(homeServerId: String) {
        // recordGone() also reports gone from the live streak, so clearing only the stored verdict
        // would leave it true.
        goneRecordStreak.reset()
        runCatching { prefs.savePublisherRecordGone(null) }
        runCatching { prefs.savePublisherRecordId(homeServerId) }
    }
}
