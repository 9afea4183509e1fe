package com.calrolia.desktop.rescue

import java.util.Locale

/**
 * Decides what, if anything, to offer for starting the local server from the observed facts.
 * Anything that cannot be told for sure results in no offer.
 */
internal fun decideRescue(facts: JellyfinFacts): RescueVerdict {
    // An unsupported platform or a failed probe yields CannotTell before any other fact is looked
    // at.
    if (!facts.platformSupported || facts.probeFailure != null)
        return RescueVerdict.NoOffer(NoOfferReason.CannotTell)
    // A running server process wins over whatever the service reports.
    if (facts.serverProcessRunning) return RescueVerdict.NoOffer(NoOfferReason.AlreadyRunning)

    val service = facts.service
    if (service?.state == ServiceState.Running) return RescueVerdict.NoOffer(NoOfferReason.AlreadyRunning)
    // Once a service exists, only its state decides; the executable is never offered.
    if (service != null)
        return when (service.state) {
            // Disabled must be enabled before starting; anything but Automatic, Unknown included,
            // leaves autostart offerable.
            ServiceState.Stopped ->
                RescueVerdict.OfferServiceStart(
                    serviceName = service.name,
                    enableFirst = service.startType == ServiceStartType.Disabled,
                    autostartOfferable = service.startType != ServiceStartType.Automatic,
                )
            ServiceState.Starting, ServiceState.Stopping -> RescueVerdict.NoOffer(NoOfferReason.Transitioning)
            ServiceState.Unknown -> RescueVerdict.NoOffer(NoOfferReason.CannotTell)
            // Already returned above; kept so the when stays exhaustive.
            ServiceState.Running -> RescueVerdict.NoOffer(NoOfferReason.AlreadyRunning)
        }

    val serverExe =
        facts.serverExe ?: return RescueVerdict.NoOffer(NoOfferReason.NotInstalled)
    // An app start needs exactly one data folder.
    return when (val dir = resolveDataDir(facts.dataDirs)) {
        is DataDirResolution.Resolved ->
            RescueVerdict.OfferAppStart(
                exePath = serverExe,
                dataDir = dir.path,
                autostartOfferable = !facts.autostartShortcutPresent,
            )
        DataDirResolution.None -> RescueVerdict.NoOffer(NoOfferReason.NoLibraryFolder)
        DataDirResolution.Ambiguous -> RescueVerdict.NoOffer(NoOfferReason.AmbiguousLibraryFolder)
    }
}

/**
 * Fail-closed: authoritative folders win over the rest, and more than one distinct folder at
 * either level is ambiguous.
 */
internal fun resolveDataDir(dirs: List<DataDirFacts>): DataDirResolution {
    val configured = dirs.filter { it.configured }
    val authoritative = distinctPaths(configured.filter { it.authoritative })
    when {
        // One authoritative folder wins over any other configured ones; two or more never fall
        // back to them.
        authoritative.size == 1 -> return DataDirResolution.Resolved(authoritative.single())
        authoritative.size > 1 -> return DataDirResolution.Ambiguous
    }
    val candidates = distinctPaths(configured)
    return when (candidates.size) {
        0 -> DataDirResolution.None
        1 -> DataDirResolution.Resolved(candidates.single())
        else -> DataDirResolution.Ambiguous
    }
}

/**
 * Paths are compared case-insensitively with trailing separators trimmed, but each is reported
 * the way it was first written. Blank paths are dropped.
 */
private fun distinctPaths(dirs: List<DataDirFacts>): List<String> {
    val seen = LinkedHashMap<String, String>()
    for (d in dirs) {
        // E.g. "C:\Data\" and "c:\data" share the key "c:\data"; the first spelling, trimmed, is
        // kept.
        val key = d.path.trim().trimEnd('\\', '/').lowercase(Locale.ROOT)
        if (key.isNotEmpty()) seen.putIfAbsent(key, d.path.trim())
    }
    return seen.values.toList()
}

/**
 * Checks whether the server that answered is the one whose id was stored.
 *
 * No reported id means no answer. Without a stored id, a server that never finished setup
 * counts as fresh; any other one cannot be verified.
 */
internal fun checkIdentity(storedServerId: String?, info: PublicServerInfo?): IdentityCheck {
    val reported = info?.id?.trim()?.takeIf { it.isNotEmpty() } ?: return IdentityCheck.NoAnswer
    val stored = storedServerId?.trim()?.takeIf { it.isNotEmpty() }
    // Only an explicit false counts as fresh; a missing flag does not.
    val fresh = info.startupWizardCompleted == false
    return when {
        stored == null && fresh -> IdentityCheck.FreshServer(reported)
        stored == null -> IdentityCheck.Unverifiable(info.serverName)
        // Ids are compared trimmed and case-insensitively.
        reported.equals(stored, ignoreCase = true) -> IdentityCheck.Match(info.serverName)
        else ->
            IdentityCheck.Imposter(
                reportedId = reported,
                storedId = stored,
                serverName = info.serverName,
                freshInstance = fresh,
            )
    }
}
