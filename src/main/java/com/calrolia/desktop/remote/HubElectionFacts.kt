package com.calrolia.desktop.remote

/**
 * Everything [electHub] weighs, gathered into one value so the rule is a single function
 * over its inputs.
 *
 * [companionOnServerBox] is what a companion on the server's box reported, if it was asked.
 * When that companion claims the server, the server on that box is not this PC's to publish,
 * however the row happens to be labelled.
 *
 * [yield] is the remembered outcome of earlier elections - see [HubYield].
 *
 * [rowHubKind] and [rowHubFresh] are the account row's reading of the same question.
 */
data class HubElectionFacts(
    val myKind: HubKind,
    /** True only when this PC's server URL resolves to a loopback / locally-bound address. */
    val colocated: Boolean,
    /** True when this PC is the one publishing the hub address. */
    val publishedHere: Boolean,
    val companionOnServerBox: CompanionSighting = CompanionSighting.NotAsked,
    val yield: HubYield = HubYield.None,
    /** The server row's `hub_kind`, parsed. */
    val rowHubKind: HubKind? = null,
    /** True when the row's `hub_last_seen_at` says a host claims it and did so recently. */
    val rowHubFresh: Boolean = false,
)
