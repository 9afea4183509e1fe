package com.calrolia.tv.remote

import java.time.Instant
import kotlinx.serialization.Serializable

/** The `/account/me` answer: who is signed in, whether the plan is paid, and the account's home servers. */
@Serializable
data class AccountSummary(
    val accountId: String,
    val email: String = "",
    val entitled: Boolean = false,
    /** The home server ids alone. */
    val homeServers: List<String> = emptyList(),
    /** The home server rows. */
    val servers: List<AccountHomeServer> = emptyList(),
) {
    /** The row of the Jellyfin server [jellyfinServerId]; else the account's sole row when it is [AwayRowOwnership.Ours]. */
    fun homeServerFor(jellyfinServerId: String?): AccountHomeServer? {
        val mine = jellyfinServerId?.trim()?.takeIf { it.isNotEmpty() }
        return mine?.let { id -> servers.firstOrNull { it.jellyfinServerId?.trim().equals(id, ignoreCase = true) } }
            ?: servers.singleOrNull()?.takeIf { rowOwnership(this, mine) == AwayRowOwnership.Ours }
    }

    /** The home server id of [jellyfinServerId] (see [homeServerFor]); a plane that lists no rows names its lone id. */
    fun homeServerIdFor(jellyfinServerId: String?): String? =
        homeServerFor(jellyfinServerId)?.homeServerId ?: homeServers.singleOrNull()?.takeIf { servers.isEmpty() }
}

/** One home server of the account: which Jellyfin server it is, where it is published and which hub publishes it. */
@Serializable
data class AccountHomeServer(
    val homeServerId: String,
    val jellyfinServerId: String? = null,
    val name: String? = null,
    val serverKind: String? = null,
    /** `[scheme://]host[:port]` of the live funnel; blank or null while it is off. */
    val funnelHostname: String? = null,
    /** `desktop` or `companion`: the kind of hub that last reported for this server. */
    val hubKind: String? = null,
    /** ISO-8601 time of that hub's last report. */
    val hubLastSeenAt: String? = null,
)

/** Whether the account's only home server row may be taken as this server's. */
enum class AwayRowOwnership { Ours, NotOurs, Unknown }

/**
 * A sole row that names this Jellyfin server, or names none at all, is [AwayRowOwnership.Ours]; a sole row naming
 * another server is [AwayRowOwnership.NotOurs]; no row or several rows cannot be told apart: [AwayRowOwnership.Unknown].
 */
fun rowOwnership(summary: AccountSummary, jellyfinServerId: String?): AwayRowOwnership {
    val row = summary.servers.singleOrNull() ?: return AwayRowOwnership.Unknown
    val theirs = row.jellyfinServerId?.trim()?.takeIf { it.isNotEmpty() } ?: return AwayRowOwnership.Ours
    return if (theirs.equals(jellyfinServerId?.trim(), ignoreCase = true)) AwayRowOwnership.Ours else AwayRowOwnership.NotOurs
}

/** How long a hub's last report keeps its claim on the row: three missed five-minute ticks. */
const val HUB_FRESH_MS = 15L * 60L * 1000L

/** Whether a hub last seen at [lastSeenAt] (ISO-8601) still counts at [nowMillis]; a missing or unreadable time does not. */
fun hubIsFresh(lastSeenAt: String?, nowMillis: Long): Boolean {
    val seen = lastSeenAt?.trim()?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return false
    return nowMillis - seen <= HUB_FRESH_MS
}
