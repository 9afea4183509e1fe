package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountSummary
import com.calrolia.tv.remote.AwayRowOwnership
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.rowOwnership

/** Number of polls for a gone record. */
internal const val GONE_RECORD_POLLS = 3

/** Spacing between those polls: four minutes. */
internal const val GONE_RECORD_SPACING_MS = 4L * 60L * 1000L

/**
 * Shown when this server is no longer on the account.
 */
internal const val RECORD_GONE_SENTENCE =
    "This server is no longer on your account. Watching away from home is off."

/** The error code for a home server the account does not have. */
internal const val HOME_SERVER_NOT_FOUND = "home_server_not_found"

/**
 * Reads a host's account record for its own server.
 *
 * @param summary the fetched record
 * @param recordId the remembered home server id
 * @param jellyfinServerId the server id of this host
 */
internal fun accountRecordReading(
    summary: AccountSummary,
    recordId: String?,
    jellyfinServerId: String?,
): AccountRecordReading {
    // A blank server id counts as none. The match trims and ignores case.
    val mine = jellyfinServerId?.trim()?.takeIf { it.isNotEmpty() }
    // Match by server identity first.
    val byIdentity = mine?.let { id ->
        summary.servers.firstOrNull { it.jellyfinServerId?.trim()?.equals(id, ignoreCase = true) == true }
    }
    if (byIdentity != null) {
        // An identity match wins even when the remembered id differs or is absent, and its
        // homeServerId is returned.
        return AccountRecordReading(RecordEvidence.Present, byIdentity.homeServerId)
    }
    val id = recordId?.trim()?.takeIf { it.isNotEmpty() }
    if (id == null) {
        val restored = when {
            // Servers are listed: only a sole server that is ours is adopted.
            summary.servers.isNotEmpty() -> summary.servers.singleOrNull()
                ?.takeIf { rowOwnership(summary, mine) == AwayRowOwnership.Ours }
                ?.homeServerId
            // No servers listed: a lone home server id is adopted.
            else -> summary.homeServers.singleOrNull()
        }
        // With no remembered id the verdict is never Gone. Restored is null when several servers
        // are listed or the sole one is not ours.
        return AccountRecordReading(RecordEvidence.NoVerdict, restored)
    }
    // The id counts whether it appears as a listed server or a bare home server id.
    val present = id in summary.servers.map { it.homeServerId } ||
        id in summary.homeServers
    return AccountRecordReading(if (present) RecordEvidence.Present else RecordEvidence.Gone, null)
}

/**
 * What a poll's error says about the remembered record: gone only for a `404`
 * `home_server_not_found` on the remembered id.
 *
 * @param error the poll's error
 * @param polledId the id the poll was sent for
 * @param recordId the remembered id
 */
internal fun pollRecordEvidence(
    error: CpResult.Error,
    polledId: String,
    recordId: String?,
): RecordEvidence {
    val id = recordId?.trim()?.takeIf { it.isNotEmpty() } ?: return RecordEvidence.NoVerdict
    // A poll for another id says nothing about the remembered record.
    if (polledId != id) return RecordEvidence.NoVerdict
    return when {
        // Any other status or code, including other 404s, gives no verdict, so transient errors
        // never mark the record gone.
        error.status == 404 && error.code == HOME_SERVER_NOT_FOUND -> RecordEvidence.Gone
        else -> RecordEvidence.NoVerdict
    }
}

/**
 * Debounce memory for gone records: counts the [RecordEvidence.Gone] polls of one record id, each
 * at least [GONE_RECORD_SPACING_MS] after the last one counted, until [needed] are reached.
 * [RecordEvidence.Present] clears the count; [RecordEvidence.NoVerdict] leaves it as it is.
 */
class GoneRecordStreak(private val now: () -> Long = System::currentTimeMillis) {
    /** Gone polls needed before the record counts as gone. */
    val needed: Int = GONE_RECORD_POLLS

    private var recordId: String? = null
    private var count = 0
    private var lastCountedAt = 0L

    /** Takes one poll's [evidence] about [recordId] and returns the streak length. */
    @Synchronized
    fun observe(evidence: RecordEvidence, recordId: String?): Int {
        when (evidence) {
            RecordEvidence.Present -> reset()
            RecordEvidence.NoVerdict -> Unit
            RecordEvidence.Gone -> {
                val at = now()
                // Gone evidence about another record starts a new streak.
                if (recordId != this.recordId || count == 0) {
                    this.recordId = recordId
                    count = 1
                    lastCountedAt = at
                } else if (at - lastCountedAt >= GONE_RECORD_SPACING_MS) {
                    count++
                    lastCountedAt = at
                }
            }
        }
        return count
    }

    /** Whether the streak has reached [needed]. */
    @Synchronized
    fun reached(): Boolean = count >= needed

    @Synchronized
    fun reset() {
        recordId = null
        count = 0
        lastCountedAt = 0L
    }
}
