package com.calrolia.desktop.companion

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.desktop.companion.bringup.JellyfinBringUp
import com.calrolia.desktop.remote.HubKind
import com.calrolia.desktop.remote.HubTargetResolver
import com.calrolia.desktop.remote.RemoteConfig
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.jellyfinPortOf
import com.calrolia.desktop.remote.tailscale.LinuxTailscaleCli
import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.desktop.remote.tailscale.WindowsTailscaleCli
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.DevConfig
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.remote.calroliaClientHeader
import com.calrolia.tv.source.SyncOutcome
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinMediaSessionProvider
import com.calrolia.tv.source.jellyfin.JellyfinSetupFlow
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.WatchStateSyncEngine
import com.calrolia.tv.sync.WatchStateBaselineStore
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import okio.Path.Companion.toPath
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo

/**
 * Exit codes: 0 when the loop finishes, 3 when another companion holds the lock. 4 covers every
 * configuration refusal: an unusable root or lock, a split profile, an unknown mode or an unknown
 * session source.
 */
const val EXIT_OK = 0

const val EXIT_ALREADY_RUNNING = 3

const val EXIT_CONFIG = 4

const val TICKS_ENV = "CALROLIA_RECONCILE_TICKS"

const val INTERVAL_ENV = "CALROLIA_RECONCILE_INTERVAL_MS"

/**
 * Selects the host's Tailscale CLI: `windows` picks the Windows driver; anything else, including no setting
 * at all, picks the Linux one.
 */
const val TAILSCALE_HOST_ENV = "CALROLIA_TAILSCALE_HOST"

const val LAN_PORT_ENV = "CALROLIA_LAN_PORT"

const val VERSION_ENV = "CALROLIA_VERSION"

internal const val ALREADY_RUNNING_MESSAGE =
    "another Calrolia companion is already running against this config volume, so this one stopped instead of " +
    "starting a second hub on it. Stop the other container, or give this one its own volume."

/** How long one watch-sync cycle may run before it is called off. */
const val WATCH_SYNC_BUDGET_MS = 60_000L

/**
 * Entry point for the headless companion: resolves its paths from [args] and exits with the code
 * [runCompanion] returns.
 */
fun main(args: Array<String>) {
    val paths = CompanionPaths.resolve(args)
    exitProcess(runCompanion(paths, args))
}

internal fun runCompanion(
    paths: CompanionPaths,
    args: Array<String> = emptyArray(),
    env: (String) -> String? = System::getenv,
    log: (String) -> Unit = ::println,
): Int {
    log(
        "calrolia-companion start pid=${ProcessHandle.current().pid()} config=${paths.configRoot} " +
            "profile=${paths.profileDir} controlPlane=${RemoteConfig.CONTROL_PLANE_URL}",
    )

    // Surface an unusable config root before the lock is taken.
    paths.prepare()?.let { reason ->
        log("calrolia-companion config=unusable why=${ReconcileLoop.quote(reason)}")
        return EXIT_CONFIG
    }

    // Keep everything the companion writes - the DataStore and the secret key behind it - out of reach of
    // other local users.
    restrictDirectoryToOwner(paths.profileDir)
    restrictToOwner(paths.dataStoreFile)
    restrictToOwner(paths.secretKeyFile)

    // A second companion must not come up against the same volume; refuse to start rather than run two.
    when (val outcome = SingleInstanceLock.acquire(paths.lockFile)) {
        is LockOutcome.AlreadyRunning -> {
            log(
                "calrolia-companion lock=refused file=${paths.lockFile} " +
                    "why=${ReconcileLoop.quote(ALREADY_RUNNING_MESSAGE)}",
            )
            return EXIT_ALREADY_RUNNING
        }
        is LockOutcome.Unusable -> {
            log(
                "calrolia-companion lock=unusable file=${paths.lockFile} " +
                    "why=${ReconcileLoop.quote("Calrolia could not lock ${paths.lockFile}: ${outcome.reason}. " +
                        "It refuses to start rather than risk a second companion running against the same volume.")}",
            )
            return EXIT_CONFIG
        }
        is LockOutcome.Held -> outcome.lock.use {
            log("calrolia-companion lock=held file=${paths.lockFile}")

            // The profile and the key that seals its session token must land in the same directory.
            val cipherDir = CompanionPaths.cipherProfileDirFor(env)
            if (!sameDirectory(cipherDir, paths.profileDir)) {
                log(
                    "calrolia-companion config=split-profile " +
                        "why=${ReconcileLoop.quote(splitProfileMessage(cipherDir, paths))}",
                )
                return EXIT_CONFIG
            }

            // The mode is read before anything else is built, because everything below it branches on it:
            // the probe, whether anything is brought up, and what satisfies the server credential. An
            // unknown mode is refused.
            val mode = sidecarModeOf(env("CALROLIA_MODE"))
            if (mode == null) {
                log(
                    "calrolia-companion config=unknown-mode " +
                        "why=${ReconcileLoop.quote(sidecarModeRefusal(env("CALROLIA_MODE")))}",
                )
                return EXIT_CONFIG
            }

            // The session channel is checked against the mode, so it is read right after it.
            val sessionSource = sessionSourceOf(env("CALROLIA_SESSION_SOURCE"), mode, env("CALROLIA_SERVER_DATADIR"))
            if (sessionSource == null) {
                log(
                    "calrolia-companion config=unknown-session-source " +
                        "why=${ReconcileLoop.quote(sessionSourceRefusal(env("CALROLIA_SESSION_SOURCE")))}",
                )
                return EXIT_CONFIG
            }

            // The server-session file, only for a server-session source; resolved once, up front.
            val serverSession = if (sessionSource == SessionSource.ServerSession) {
                ServerSessionFile.resolve(env)
            } else {
                null
            }

            // The interval is overridable so an integration can prove the five-minute cadence in seconds
            // and drive a bounded number of ticks.
            val ticks = env(TICKS_ENV)?.toLongOrNull() ?: -1L
            // A missing, unparseable, zero or negative value falls back to 300_000 ms, the
            // five-minute cadence; "0" and "-5" both give 300000.
            val intervalMs = env(INTERVAL_ENV)?.toLongOrNull()?.takeIf { it > 0 } ?: 300_000L

            log(
                "calrolia-companion loop=starting mode=${mode.wire} " +
                    "server=${CompanionServerProbe.defaultUrl(env, mode)} bringUp=${mode.runsBringUp} " +
                    "session=${sessionSource.wire}" + when (serverSession) {
                        null -> ""
                        else ->
                            " serverSession=${serverSession.fingerprint()?.let { "present fp=$it" } ?: "absent"}" +
                                " serverDataDir=${serverSession.dataDir}"
                    } + " intervalMs=$intervalMs ticks=${if (ticks == -1L) "forever" else ticks}",
            )
            // This is logged only for a server-session source whose file reports a reason; other
            // sources have no file to check.
            serverSession?.why()?.let { log("calrolia-companion serverSession=unusable why=${ReconcileLoop.quote(it)}") }

            // Nothing is built until mode, session source and server session are settled, so a
            // refused configuration opens no DataStore and binds no port.
            val companion = buildCompanion(paths, env, log, intervalMs, mode, sessionSource, serverSession)

            // A busy port must not take the reconciler down with it, so this never fails the companion.
            val lan = runCatching { companion.claimServer.also { it.start() } }
                .getOrElse { e ->
                    log(
                        "calrolia-companion lan=unavailable why=${ReconcileLoop.quote(
                            "Calrolia could not listen on port ${companion.lanPort} for setup requests: " +
                                "${e.message ?: e.javaClass.simpleName}. It will keep running, but the Calrolia " +
                                "apps cannot set this server up until that port is free. Set CALROLIA_LAN_PORT to " +
                                "another port, or stop whatever is using it.",
                        )}",
                    )
                    null
                }

            // The claim server is closed whether the loop returns or throws. It is null when it
            // never started, and nothing is closed then.
            try {
                runBlocking { companion.loop.run(ticks) }
            } finally {
                lan?.close()
            }

            // This is reached only when the loop returns normally. An exception from the loop
            // still closes the claim server and releases the lock, but it propagates instead of
            // exiting with EXIT_OK.
            log("calrolia-companion stop")
            return EXIT_OK
        }
    }
}

/**
 * Holds what runCompanion needs after wiring: the loop to run, the server to start and close, and
 * the port to name when binding fails.
 */
private class Companion(
    val loop: ReconcileLoop,
    val claimServer: ClaimServer,
    val lanPort: Int,
)

/**
 * Wires the reconciler and the claim server from the real hub components, persisted under [paths].
 */
private fun buildCompanion(
    paths: CompanionPaths,
    env: (String) -> String?,
    log: (String) -> Unit,
    intervalMs: Long,
    mode: SidecarMode,
    sessionSource: SessionSource,
    serverSession: ServerSessionFile?,
): Companion {
    val jellyfin = createJellyfin {
        clientInfo = ClientInfo(name = "Calrolia", version = companionVersion(env))
    }

    val dataStore = PreferenceDataStoreFactory.createWithPath(
        produceFile = { paths.dataStoreFile.absolutePath.toPath() },
    )
    /**
     * AppPrefs and AccountStore share one DataStore instance, because DataStore allows only one
     * active instance per file in a process.
     */
    val prefs = AppPrefs(dataStore)
    val accounts = AccountStore(dataStore)
    val control = ControlPlaneClient(
        RemoteConfig.CONTROL_PLANE_URL,
        calroliaClientHeader("companion", RemoteConfig.APP_VERSION),
    )

    val clientProvider = JellyfinClientProvider(
        jellyfin = jellyfin,
        prefs = prefs,
        classifier = TransportClassifier(),
        entitlementActive = { accounts.state.first().entitled },
    )

    val scope = LibraryScopeRepository(clientProvider)
    val setup = SetupController(jellyfin, prefs, scope)

    // The host's Tailscale CLI, picked by TAILSCALE_HOST_ENV.
    val tailscale = hostTailscale(env)
    val remote = RemoteEnableController(
        control = control,
        accounts = accounts,
        identity = scope, // LibraryScopeRepository is a RemoteIdentityProvisioner
        prefs = prefs,
        tailscale = tailscale,
        hubTarget = HubTargetResolver(),
        // The Jellyfin server's own port.
        orphanFunnelTargets = setOf(jellyfinPortOf(CompanionServerProbe.defaultUrl(env, mode))),
        hubKind = HubKind.Companion,
    )

    val claims = ClaimStore.at(paths)

    // Syncs watch state against its own baseline file, on a scope of its own.
    val engine = WatchStateSyncEngine(
        jellyfin = jellyfin,
        prefs = prefs,
        sessions = scope,
        baseline = WatchStateBaselineStore(paths.watchStateBaselineFile),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    )

    val identity = CompanionIdentity.of(paths)
    val claimService = ClaimService(
        paths = paths,
        claims = claims,
        companionId = identity,
        prefs = prefs,
        accounts = accounts,
        setup = JellyfinSetupFlow(setup),
        control = control,
        remote = remote,
        tailscale = tailscale,
        bringUpFactory = if (mode.runsBringUp) {
            // Only a mode that brings the server up gets a bring-up.
            { JellyfinBringUp(jellyfin = jellyfin, log = log) }
        } else {
            null
        },
        mode = mode,
        sessionSource = sessionSource,
        serverSession = serverSession,
        log = log,
        version = companionVersion(env),
    )

    // Reads the stored connection afresh on every check; a connection that cannot be read counts as none.
    val credentialWatch = ServerCredentialWatch(
        read = {
            val connection = runCatching { prefs.connection() }.getOrNull()
            connection?.let { StoredServerConnection(it.serverUrl, it.accessToken) }
        },
        kindOf = { claimService.credentialKind() },
        needsCredential = { claimService.needsServerCredential() },
    )

    val reconcile = ReconcileLoop(
        hub = remote.asHeadlessHub(),
        entitlement = EntitlementGuard(control, accounts, JellyfinMediaSessionProvider(clientProvider)).asEntitlementGate(),
        log = log,
        intervalMs = intervalMs,
        claimed = claims::isClaimed,
        serverSetupOpen = {
            // The same server the claim endpoint reports on: the stored one, else the mode's default.
            val server = runCatching { setup.connection()?.serverUrl }.getOrNull()
                ?: CompanionServerProbe.defaultUrl(env, mode)
            CompanionServerProbe.openForSetup(CompanionServerProbe.facts(server))
        },
        watchSync = boundedWatchSync { engine.syncNow() },
        mode = mode,
        // Try the delegated upgrade when it is due, then report the credential; a failed upgrade does not
        // stop the check.
        credential = {
            runCatching { claimService.upgradeToDelegatedIfDue() }
            credentialWatch.verdict()
        },
    )

    /**
     * A missing, unparseable or out-of-range port falls back to 48090; "70000" and "0" both give
     * 48090.
     */
    val lanPort = env(LAN_PORT_ENV)?.toIntOrNull()?.takeIf { it in 1..65535 }
        ?: 48090
    val claimServer = ClaimServer(
        claims = claims,
        service = claimService,
        companionId = identity,
        version = companionVersion(env),
        lastTick = { reconcile.lastTick.value },
        serverFacts = {
            val server = runCatching { setup.connection()?.serverUrl }.getOrNull()
                ?: CompanionServerProbe.defaultUrl(env, mode)
            CompanionServerProbe.facts(server)
        },
        tailscale = tailscale,
        mode = mode,
        sessionSource = sessionSource,
        serverSession = serverSession,
        serverCredential = { credentialWatch.verdict() },
        port = lanPort,
        tickIntervalMs = intervalMs,
        // Lets the claim page offer the link that enables Funnel.
        funnelEnable = { remote.funnelEnableLink() },
        log = log,
    )

    return Companion(loop = reconcile, claimServer = claimServer, lanPort = lanPort)
}

/**
 * Wraps one watch-sync [cycle] in a time budget, so a slow server cannot stall the reconcile loop. A cycle
 * that runs out is reported as failed, and the next tick tries again.
 */
@Suppress("MagicNumber")
internal fun boundedWatchSync(
    budgetMs: Long = WATCH_SYNC_BUDGET_MS,
    cycle: suspend () -> SyncOutcome,
): suspend () -> SyncOutcome = {
    withTimeoutOrNull(budgetMs) { cycle() }
        ?: SyncOutcome.Failed("it did not finish within ${budgetMs / 1000}s")
}

/**
 * Picks the host's Tailscale CLI from [TAILSCALE_HOST_ENV]: `windows`, in any case and with surrounding
 * blanks ignored, picks the Windows driver; anything else, or no setting, picks the Linux one.
 */
private fun hostTailscale(env: (String) -> String?): TailscaleCli =
    when (env(TAILSCALE_HOST_ENV)?.lowercase()?.trim()) {
        "windows" -> WindowsTailscaleCli()
        else -> LinuxTailscaleCli()
    }

/**
 * Whether two directories are the same one, compared the way a filesystem would rather than the way they
 * happen to be spelled: `/data` and `/data/` are one directory, and so are `a/../a` and `a`.
 */
private fun sameDirectory(a: File, b: File): Boolean = runCatching {
    // canonicalFile resolves "..", trailing separators and symlinks, but it can throw. The
    // fallback compares absolute paths only, so there `a/../a` and `a` count as different
    // directories, and the profile is refused as split.
    a.canonicalFile == b.canonicalFile
}.getOrElse { a.absoluteFile == b.absoluteFile }

private fun splitProfileMessage(cipherDir: File, paths: CompanionPaths): String =
    "Calrolia's state would be split in two: the profile is ${paths.profileDir} but the key that seals " +
        "its session token would be written to $cipherDir. Set APPDATA (Windows) or HOME (Linux) to " +
        "${paths.configRoot} so both land on the mounted volume, then start again. Calrolia refuses rather than " +
        "start, because a split profile fails silently - it reads back as a server that was never set up."

/**
 * The same version string goes to the Jellyfin client info, the claim service and the claim
 * server, so all three report one version.
 */
internal fun companionVersion(env: (String) -> String?): String =
    DevConfig.clientVersion(env(VERSION_ENV))
