package com.calrolia.desktop

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.desktop.remote.PublisherHandOver
import com.calrolia.desktop.remote.RemoteConfig
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.UninstallStanding
import com.calrolia.desktop.remote.uninstallStanding
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.DevConfig
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okio.Path.Companion.toPath
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo
import java.io.File
import java.time.Instant

/** The command-line flag that runs the uninstall teardown. */
const val UNINSTALL_TEARDOWN_FLAG: String = "--uninstall-teardown"

/**
 * The command-line flag that forces the publisher road (see the `forcePublisher`
 * parameter of [runUninstallTeardown]).
 */
const val UNINSTALL_PUBLISHER_FLAG: String = "--publisher"

/** A hard ceiling around the whole teardown, so a hung pass still ends. */
const val UNINSTALL_TEARDOWN_TIMEOUT_MS: Long = 45_000L

private const val LOG_PREFIX = "calrolia-uninstall-teardown"

/**
 * `calrolia-uninstall-teardown.log` in the temp directory, or in the working
 * directory when no temp directory is known.
 */
fun uninstallTeardownLogFile(): File =
    File(System.getProperty("java.io.tmpdir") ?: ".", "calrolia-uninstall-teardown.log")

/**
 * The uninstaller worker. Runs the teardown under [timeoutMs], logs the result and
 * returns its exit code. A pass that runs out of time reports TimedOut, a pass that
 * throws reports Failed.
 */
fun runUninstallTeardown(
    profileDir: File = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "Calrolia"),
    timeoutMs: Long = UNINSTALL_TEARDOWN_TIMEOUT_MS,
    log: (String) -> Unit = defaultUninstallLog(),
    controllerFor: (File) -> RemoteEnableController = ::desktopTeardownGraph,
    /** Whether support authorised the publisher road by hand - see [UNINSTALL_PUBLISHER_FLAG]. */
    forcePublisher: Boolean = false,
    /** Replaces the real pass ([tearDown]) entirely. */
    body: suspend () -> UninstallTeardownResult = { tearDown(profileDir, log, controllerFor, forcePublisher) },
): Int {
    // withTimeoutOrNull yields null only when the time runs out, since body never returns null, so
    // null maps to TimedOut. Anything body throws lands in getOrElse and becomes Failed.
    val result = runCatching {
        runBlocking {
            withTimeoutOrNull(timeoutMs) { body() } ?: UninstallTeardownResult.TimedOut
        }
    }.getOrElse { e ->
        // A throw is itself a result - logged and reported as Failed.
        log("$LOG_PREFIX result=${UninstallTeardownResult.Failed.token} why=\"${e.javaClass.simpleName}: ${e.message}\"")
        UninstallTeardownResult.Failed
    }

    // This line is written on every path, so a Failed pass logs twice: the why line, then this
    // result line.
    log("$LOG_PREFIX result=${result.token} exit=${result.exitCode}")
    return result.exitCode
}

/**
 * Decide and act against one controller: read this machine's funnel ports and the
 * publisher evidence, let [uninstallStanding] pick the road, then take the funnel
 * down (or hand over the publisher role) and log what happened.
 */
suspend fun uninstallTeardownWith(
    remote: RemoteEnableController,
    forcePublisher: Boolean = false,
    log: (String) -> Unit,
): UninstallTeardownResult {
    val funnelPorts = remote.localCalroliaFunnelPorts()
    // A readable serve config is a basis by itself; an unreadable one only when the
    // controller still has a reason to believe a funnel may be there.
    val hasBasis = funnelPorts != null || remote.hasFunnelBasis()
    val evidence = remote.publisherEvidence()
    val computed = uninstallStanding(funnelPorts, evidence, hasBasis)
    // Support's override: anything but "nothing up" or an already proven publisher
    // is turned into the publisher road.
    val standing = if (forcePublisher && computed != UninstallStanding.NothingUp && computed !is UninstallStanding.Publisher) {
        UninstallStanding.Publisher("support ran this by hand with $UNINSTALL_PUBLISHER_FLAG")
    } else {
        computed
    }

    // The null cases must be tested before isEmpty(). A null port list means the serve config
    // could not be read, while an empty one means it was read and held no funnel.
    val token = when {
        funnelPorts == null && !hasBasis -> "no-basis"
        funnelPorts == null -> "unknown"
        funnelPorts.isEmpty() -> "none"
        else -> "present"
    }

    return when (standing) {
        UninstallStanding.NothingUp -> {
            log("$LOG_PREFIX funnel=none why=\"this machine is not carrying a Calrolia funnel\"")
            UninstallTeardownResult.NothingToDo
        }

        is UninstallStanding.LeaveAlone -> {
            log("$LOG_PREFIX publisher=${standing.token} ${evidence.logFields()} funnel=$token why=\"${standing.why}\"")
            UninstallTeardownResult.NotThePublisher
        }

        is UninstallStanding.Publisher -> {
            // A forced standing is a new Publisher instance, so identity with computed tells
            // proven from forced. A computed Publisher is kept as-is even when forcePublisher is
            // set.
            val proof = if (standing === computed) "proven" else "forced"
            log("$LOG_PREFIX publisher=$proof ${evidence.logFields()} funnel=$token because=\"${standing.because}\"")
            if (funnelPorts == null) {
                log("$LOG_PREFIX funnel=unknown why=\"the serve config could not be read - failing toward the teardown\"")
            }
            // A proven publisher still steps aside when the role is published elsewhere;
            // a forced one takes the remote down outright.
            val rt = if (standing === computed) {
                remote.disableRemoteUnlessPublishedElsewhere(funnelPorts)
            } else {
                remote.disableRemote()
            }
            rt.handedOverTo?.let { handedOverTo ->
                log("$LOG_PREFIX road=${handedOverTo.token} why=\"${handedOverTo.why}" +
                    " - so only this PC's own funnel was taken down, and the household's record and remote user were left alone\"")
            }
            log("$LOG_PREFIX funnelDown=${rt.funnelDown} scopedUserRemoved=${rt.scopedUserRemoved} backendCleared=${rt.backendCleared}")
            // Only funnelDown decides the result. A leftover scoped user or uncleared backend is
            // logged but still counts as Confirmed.
            if (rt.funnelDown) UninstallTeardownResult.Confirmed else UninstallTeardownResult.Unconfirmed
        }

        UninstallStanding.StoodDownCarrying -> {
            log("$LOG_PREFIX publisher=stood-down ${evidence.logFields()} funnel=$token why=\"this PC stood down for the Calrolia server beside the media server; taking down only this PC's own funnel\"")
            val handOver = remote.handOverPublisherRole(funnelPorts, false)
            log("$LOG_PREFIX handOver=${handOver.name}")
            return when (handOver) {
                PublisherHandOver.HandedOver -> UninstallTeardownResult.Confirmed
                PublisherHandOver.Unconfirmed -> UninstallTeardownResult.Unconfirmed
                PublisherHandOver.NothingPublished -> UninstallTeardownResult.NothingToDo
                // An unreadable hand-over is not treated as nothing published, so it reports
                // Unconfirmed rather than NothingToDo.
                PublisherHandOver.Unreadable -> UninstallTeardownResult.Unconfirmed
            }
        }
    }
}

/**
 * The controller the uninstall pass runs against, over the profile in [profileDir]: its stored
 * preferences and Calrolia session, the control plane, the server's scoped account and this PC's
 * Tailscale. Nothing else of the app is built.
 */
internal fun desktopTeardownGraph(profileDir: File): RemoteEnableController {
    // Preferences and the account session share one DataStore file, as in the app.
    val dataStore = PreferenceDataStoreFactory.createWithPath(
        produceFile = { File(profileDir, "calrolia.preferences_pb").absolutePath.toPath() },
    )
    val prefs = AppPrefs(dataStore)
    val accounts = AccountStore(dataStore)
    val jellyfin = createJellyfin {
        clientInfo = ClientInfo(name = "Calrolia", version = DevConfig.clientVersion(RemoteConfig.APP_VERSION))
    }
    val provider = JellyfinClientProvider(jellyfin, prefs, TransportClassifier()) { providerEntitled(accounts) }
    return RemoteEnableController(
        control = ControlPlaneClient(RemoteConfig.CONTROL_PLANE_URL),
        accounts = accounts,
        identity = LibraryScopeRepository(provider),
        prefs = prefs,
    )
}

/** Resolve the profile and run the pass against it. */
private suspend fun tearDown(
    profileDir: File,
    log: (String) -> Unit,
    controllerFor: (File) -> RemoteEnableController,
    forcePublisher: Boolean,
): UninstallTeardownResult {
    if (!profileDir.isDirectory) {
        // No profile directory: nothing to tear down.
        log("$LOG_PREFIX profile=absent dir=\"${profileDir.absolutePath}\"")
        return UninstallTeardownResult.NothingToDo
    }
    // The controller is only built once the profile directory is known to exist.
    return uninstallTeardownWith(controllerFor(profileDir), forcePublisher, log)
}

/**
 * A failing log-file write is swallowed so logging can never fail the teardown, and the line has
 * already reached stdout.
 */
private fun defaultUninstallLog(): (String) -> Unit = { line ->
    // Each line goes to stdout and, best-effort and timestamped, to the log file.
    println(line)
    runCatching { uninstallTeardownLogFile().appendText("${Instant.now()} $line${System.lineSeparator()}") }
}
