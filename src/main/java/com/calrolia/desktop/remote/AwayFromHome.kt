package com.calrolia.desktop.remote

/**
 * The Remote button's entry, by state:
 *  - no LAN on disk → hidden (the action has nothing to act on)
 *  - the hub machine → hidden: "away from home" must never pop up there
 *  - LAN set but no remote access → pair
 *  - remote access → repair
 */
fun awayFromHomeEntry(
    hasLanSetup: Boolean,
    isHubMachine: Boolean,
    hasRemoteAccess: Boolean,
): AwayFromHomeEntry =
    when {
        !hasLanSetup -> AwayFromHomeEntry.Hidden
        // Checked before remote access, so the hub machine stays hidden even when remote access is
        // set up.
        isHubMachine -> AwayFromHomeEntry.Hidden
        hasRemoteAccess -> AwayFromHomeEntry.Repair
        else -> AwayFromHomeEntry.Pair
    }
