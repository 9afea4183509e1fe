package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountHomeServer
import com.calrolia.tv.remote.hubIsFresh
import java.util.Locale
import kotlin.text.isNullOrBlank

/**
 * Parses a `hub_kind` wire value, ignoring surrounding whitespace and case. Anything
 * unrecognised, or a missing value, reads as null.
 */
fun hubKindOf(wire: String?): HubKind? = when (wire?.trim()?.lowercase(Locale.ROOT)) {
    // Wire values are lowercase, so matching against the lowercased input makes the parse
    // case-insensitive.
    HubKind.Desktop.wire -> HubKind.Desktop
    HubKind.Companion.wire -> HubKind.Companion
    else -> null
}

/**
 * The rule for which hub role a PC plays.
 *
 * A companion is [HubRole.Colocated] when the server is on its box, otherwise
 * [HubRole.Publisher] or [HubRole.NotThePublisher] depending on whether it publishes.
 *
 * A desktop with the server on this box is always [HubRole.Colocated]. Otherwise a companion
 * owning the server box makes it [HubRole.YieldedToCompanion]; failing that, whether it
 * publishes decides between [HubRole.Publisher] and [HubRole.NotThePublisher].
 */
fun electHub(facts: HubElectionFacts): HubRole {
    // A companion never yields: it is only ever Colocated, Publisher or NotThePublisher.
    if (facts.myKind == HubKind.Companion) {
        return when {
            facts.colocated -> HubRole.Colocated
            facts.publishedHere -> HubRole.Publisher
            else -> HubRole.NotThePublisher
        }
    }
    // Colocation is checked before any companion claim, so a desktop hosting the server keeps it
    // even when a companion claims it.
    if (facts.colocated) return HubRole.Colocated
    if (facts.companionOwnsTheServer) return HubRole.YieldedToCompanion
    return when {
        facts.publishedHere -> HubRole.Publisher
        else -> HubRole.NotThePublisher
    }
}

/**
 * Does the companion own the server box - so this PC is a separate-arrangement player
 * whatever its type column says?
 *
 * Read the box first, defer to the remembered yield second, and only then to the account
 * row. The sighting is what is true *now*; the row is only a picture of what was last
 * reported.
 */
private val HubElectionFacts.companionOwnsTheServer: Boolean
    get() {
        // Any sighting other than a claim counts as nothing sighted and falls through to the
        // remembered yield.
        val sighted = companionOnServerBox as? CompanionSighting.Claimed
        val bank = yield
        if (sighted != null) {
            // An opt-in recorded against the companion standing here now is an overrule, true
            // until the sighting changes.
            val overruled = bank is HubYield.Overruled && bank.companionId == sighted.companionId
            // An overrule recorded for a different companion does not count, so a new companion on
            // the box takes the server again.
            return !overruled
        }
        // Nothing was sighted, so defer to what was remembered. An overrule is the user saying
        // this PC keeps the server.
        if (bank is HubYield.Overruled) return false
        // A remembered yield holds even when nothing was sighted and the row is stale.
        if (bank is HubYield.Yielded) return true
        // Otherwise trust the row only when it names a companion and its claim is fresh.
        return rowHubKind == HubKind.Companion && rowHubFresh
    }

/**
 * What the remembered yield must become as a result of this election, if anything.
 *
 * Only a [HubRole.YieldedToCompanion] role backed by a companion actually sighted on the
 * server's box records a yield, and only when it differs from what is already remembered.
 *
 * Null means leave the remembered value exactly as it is.
 */
fun hubYieldToBank(facts: HubElectionFacts, role: HubRole): HubYield? {
    if (role != HubRole.YieldedToCompanion) return null
    val claimed = facts.companionOnServerBox as? CompanionSighting.Claimed ?: return null
    // An unchanged outcome returns null, so nothing is rewritten; an overrule recorded for another
    // companion is replaced by this yield.
    return HubYield.Yielded(claimed.companionId).takeIf { it != facts.yield }
}

/**
 * The hub facts an account-row reading contributes to [electHub].
 *
 * Null-safe end to end. A null [AccountHomeServer] and a blank or unknown
 * [AccountHomeServer.hubKind] read to `(null, false)` when no fresh claim is present.
 */
fun rowHubFacts(server: AccountHomeServer?, nowMillis: Long): Pair<HubKind?, Boolean> = Pair(
    hubKindOf(server?.hubKind),
    hubIsFresh(server?.hubLastSeenAt, nowMillis),
)

/**
 * What to say when this PC stops publishing watch-from-anywhere because the companion on the
 * NAS took over. Names [host] when it is known.
 */
fun yieldedToCompanionLine(host: String?): String {
    // A null or blank host drops the parenthetical rather than naming an empty host.
    val nas = if (host.isNullOrBlank()) "" else " (a Calrolia server is running on $host)"
    return "your NAS now shares your library outside your home$nas, so this PC has stopped " +
        "publishing watch-from-anywhere and is a player again. Nothing was turned off for your " +
        "household - the NAS carries it. To make this PC the one that shares it again, open " +
        "\"Watch from anywhere\" here and turn it on."
}

/**
 * Does someone other than this PC hold the anywhere link right now?
 *
 * A remembered yield answers yes outright; otherwise a fresh companion claim on the row does.
 */
fun sidecarHoldsAnywhereLink(
    bankedYield: HubYield,
    rowHubKind: String?,
    rowHubLastSeenAt: String?,
    nowMillis: Long,
): Boolean = bankedYield is HubYield.Yielded ||
    (hubKindOf(rowHubKind) == HubKind.Companion && hubIsFresh(rowHubLastSeenAt, nowMillis))

/**
 * Which away door to show: pairing only when another device holds the anywhere link,
 * otherwise the door that turns it on.
 */
fun awayDoorFor(sidecarHoldsAnywhereLink: Boolean): AwayDoor =
    if (sidecarHoldsAnywhereLink) AwayDoor.PairOnly else AwayDoor.TurnOn
