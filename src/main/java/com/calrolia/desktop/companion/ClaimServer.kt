package com.calrolia.desktop.companion

import com.calrolia.desktop.remote.isPrivateLan

import java.net.InetAddress
import com.calrolia.desktop.companion.bringup.BringUpPlan
import com.calrolia.desktop.companion.bringup.BringUpResult
import com.calrolia.desktop.companion.bringup.CoveredFolder
import com.calrolia.desktop.companion.bringup.PlanRefusal
import com.calrolia.desktop.companion.bringup.PlannedLibrary
import com.calrolia.desktop.companion.bringup.TypeMismatch
import com.calrolia.desktop.remote.AutoEnableOutcome
import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Whether a peer is on the home network: a loopback, link-local or private-LAN address.
 */
internal fun InetAddress.isHomeNetworkPeer(): Boolean {
    // Loopback and link-local peers count as home without the private-LAN check.
    if (isLoopbackAddress || isLinkLocalAddress) return true

    return isPrivateLan()
}

/**
 * The on-the-LAN endpoint Calrolia's clients find the server through.
 *
 * By default it binds all addresses, so another device on the same network can
 * reach it. It is still a *LAN* endpoint, not a public one: any peer that is not
 * on the home network is answered with not-home-network.
 *
 * It never blocks discovery: [ClaimServer.status] answers an unclaimed companion with the
 * server's reachability facts even when the Jellyfin server does not respond
 * yet, so a client learns the companion exists while the server is still coming
 * up.
 */
class ClaimServer(
    private val claims: ClaimStore,
    private val service: ClaimService,
    private val companionId: String,
    private val version: String,
    /** The reconciler's most recent tick (null until the first one lands). */
    private val lastTick: () -> ReconcileTick?,
    /** Facts about the Jellyfin server, fetched on each status call. */
    private val serverFacts: suspend () -> ServerFacts,
    private val tailscale: TailscaleCli,
    private val mode: SidecarMode = DEFAULT_SIDECAR_MODE,
    private val sessionSource: SessionSource = SessionSource.OwnClaim,
    private val serverSession: ServerSessionFile? = null,
    /** The server-credential ledger's current verdict. */
    private val serverCredential: (suspend () -> ServerCredentialVerdict?)? = null,
    private val port: Int = DEFAULT_PORT,
    private val bindAddress: String = BIND_ALL,
    private val tickIntervalMs: Long = 300_000L,
    private val funnelEnable: () -> String? = { null },
    private val peerOf: (HttpExchange) -> InetAddress? = { it.remoteAddress?.address },
    private val log: (String) -> Unit = ::println,
    private val now: () -> Instant = Instant::now,
) : AutoCloseable {
    private var http: HttpServer? = null
    private val loginRefreshLock = Any()
    private var lastLoginRefresh: Instant? = null
    // Cached once discovered.
    @Volatile private var tailnet: String? = null

    /** How stale a reconcile tick may grow before `/status` flags it stale. */
    private val staleAfterMs get() = max(tickIntervalMs * 2, STALE_FLOOR_MS)

    // Before start() or after close(), this falls back to the configured port. Once the server is
    // running, it reports the port actually bound, which differs when the configured port is 0.
    val boundPort: Int get() = http?.address?.port ?: port

    fun start() {
        // Outside peers are kept out per request by the home-network check in [handle], not by the bind.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(bindAddress), port), BACKLOG)
        // Only four requests are served at once. Handlers block their thread in runBlocking, so a
        // slow server lookup can fill the pool while further requests wait in the queue. The
        // threads are daemons, so they do not keep the JVM alive.
        server.executor = Executors.newFixedThreadPool(THREADS) { r ->
            Thread(r, "calrolia-claim").apply { isDaemon = true }
        }
        // JDK HTTP contexts match by path prefix, so deeper paths under each of these also reach
        // the same handler.
        server.createContext(PATH_STATUS) { handle(it) { exchange -> status(exchange) } }
        server.createContext(PATH_PLAN) { handle(it) { exchange -> plan(exchange) } }
        server.createContext(PATH_CLAIM) { handle(it) { exchange -> claim(exchange) } }
        server.start()
        http = server
        log("calrolia-companion lan=listening addr=$bindAddress:${server.address.port} claimed=${claims.isClaimed()} companion=$companionId")
    }

    override fun close() {
        // stop(0) does not wait for exchanges that are still in progress.
        val server = http
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdown()
        http = null
    }

    private fun handle(exchange: HttpExchange, body: (HttpExchange) -> Unit) {
        try {
            // First, before anything is read: peers outside the home network are refused.
            val peer = peerOf(exchange)
            // A peer whose address cannot be determined is treated as outside the home network.
            if (peer == null || !peer.isHomeNetworkPeer()) {
                log("calrolia-companion lan=refused peer=${peer?.hostAddress ?: "unknown"} why=not-home-network")
                error(exchange, 403, CODE_NOT_HOME, NOT_HOME_MESSAGE)
                return
            }
            body(exchange)
        } catch (t: IOException) {
            // The client dropped mid-request: nothing to answer.
            log("calrolia-companion lan=dropped why=${ReconcileLoop.quote(t.message ?: "io")}")
        } catch (t: Throwable) {
            // Unexpected fault: answer 500 if the exchange still allows it.
            log("calrolia-companion lan=error why=${ReconcileLoop.quote(t.message ?: t.javaClass.simpleName)}")
            // If the response headers were already sent before the fault, this second answer
            // throws. runCatching swallows that, so the original fault is the one that gets
            // logged.
            runCatching { error(exchange, 500, CODE_INTERNAL, INTERNAL_MESSAGE) }
        } finally {
            // The exchange is closed on every path, including refusals and faults, so no request
            // holds a pool thread or a socket after its handler returns.
            exchange.close()
        }
    }

    internal fun status(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") {
            error(exchange, 405, CODE_METHOD, "Use GET for $PATH_STATUS.")
            return
        }
        val record = claims.read()
        val authed = claims.authenticates(bearer(exchange), record)
        // A claimed companion answers an unauthenticated caller with identity and claim facts only.
        if (record != null && !authed) {
            json(exchange, 200, buildJsonObject {
                identity(this, record.companionId)
                put("claimed", true)
                put("claimable", false)
                put("claimedAt", record.claimedAt)
                credentialJson()?.let { put("credential", it) }
                put("why", ALREADY_CLAIMED_MESSAGE)
            })
            return
        }
        val facts = runBlocking { serverFacts() }
        val tick = lastTick()
        // While Tailscale waits for a sign-in, status may refresh the parked login URL.
        val login = maybeRefreshLogin(tick)
        json(exchange, 200, buildJsonObject {
            // Once claimed, the stored record's companion id is reported instead of the
            // constructor's.
            identity(this, record?.companionId ?: companionId)
            put("claimed", record != null)
            // A setup hint, not a promise: whether a claim is accepted is decided by the claim itself.
            put("claimable", record == null)
            record?.claimedAt?.let { put("claimedAt", it) }
            record?.homeServerId?.let { put("homeServerId", it) }
            record?.jellyfinServerId?.let { put("jellyfinServerId", it) }
            put("server", facts.toJson())
            put("session", sessionJson(record))
            credentialJson()?.let { put("credential", it) }
            put("tailscale", tailscaleJson(login, tick))
            put("lastTick", tick.toJson())
            put("why", statusWhy(record != null, facts, tick, login))
        })
    }

    // A parked login URL older than its TTL is refreshed on this request, rate-limited by
    // [mayRefreshLogin]. A fresh already-parked URL is answered as-is.
    private fun maybeRefreshLogin(tick: ReconcileTick?): ParkedLogin? {
        val parked = service.login()
        val wantsLogin = tick?.enable == AutoEnableOutcome.NeedsTailscaleLogin
        if (!wantsLogin) {
            // Auto-enable no longer needs a sign-in: a parked URL older than the latest tick is
            // stale, so drop it rather than render it.
            if (tick != null && parked != null && tick.at.isAfter(parked.at)) {
                service.clearParkedLogin()
                // The store is read again after clearing rather than returning null, so whatever
                // the service holds after the clear is what gets rendered.
                return service.login()
            }
            return parked
        }
        // A URL parked 4 min 59 s ago is answered as-is; at 5 min 0 s it is refreshed, unless
        // another refresh was granted within the last 30 s.
        val stale = parked == null || Duration.between(parked.at, now())
            .toMillis() >= LOGIN_URL_TTL_MS
        if (!stale) return parked
        if (!mayRefreshLogin()) return parked
        return runBlocking { service.refreshLogin() }
    }

    // Checking and stamping under one lock means concurrent status calls on the pool threads
    // cannot both be granted a refresh. The stamp is taken when permission is given, so a refresh
    // that then fails still blocks the next one for 30 s.
    private fun mayRefreshLogin(): Boolean = synchronized(loginRefreshLock) {
        val at = now()
        val last = lastLoginRefresh
        // The first refresh is always allowed, because Long.MAX_VALUE is never below the minimum
        // gap.
        val sinceMs = if (last != null) Duration.between(last, at).toMillis() else Long.MAX_VALUE
        if (sinceMs < LOGIN_REFRESH_MIN_MS) {
            false
        } else {
            lastLoginRefresh = at
            true
        }
    }

    // POST /calrolia/plan: the bring-up plan for the server at `jellyfinUrl`, previewed before
    // consent. Refusals a person must act on are typed here the same way claim types them.
    internal fun plan(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") {
            error(exchange, 405, CODE_METHOD, "Use POST for ${PATH_PLAN}.")
            return
        }
        // Refused before the body is read: a companion that does not run bring-up has nothing to
        // plan, and an already-claimed box has already been set up.
        if (!mode.runsBringUp) {
            error(exchange, 409, CODE_BRING_UP_NOT_AVAILABLE, BRING_UP_NOT_AVAILABLE_MESSAGE)
            return
        }
        if (claims.isClaimed()) {
            error(exchange, 409, CODE_ALREADY_CLAIMED, ALREADY_CLAIMED_MESSAGE)
            return
        }
        val body = body(exchange)
        if (body == null) {
            error(exchange, 400, CODE_BAD_REQUEST, BAD_JSON_MESSAGE)
            return
        }
        // Through str, blank values count as absent. Required fields then become "" and optional
        // ones become null.
        val request = PlanRequest(
            jellyfinUrl = body.str("jellyfinUrl").orEmpty(),
            adminUser = body.str("adminUser").orEmpty(),
            adminPassword = body.str("adminPassword").orEmpty(),
            mediaRoot = body.str("mediaRoot").orEmpty(),
            serverMediaRoot = body.str("serverMediaRoot"),
            serverName = body.str("serverName"),
            allowConfiguredServer = body.bool("allowConfiguredServer") ?: false,
        )
        when (val outcome = runBlocking { service.plan(request) }) {
            is PlanOutcome.Planned -> json(exchange, 200, outcome.plan.toJson())
            is PlanOutcome.BadRequest -> error(exchange, 400, CODE_BAD_REQUEST, outcome.why)
            is PlanOutcome.Refused -> error(exchange, 502, CODE_SERVER_REFUSED, outcome.why)
            is PlanOutcome.NotAvailable -> error(exchange, 409, CODE_BRING_UP_NOT_AVAILABLE, outcome.why)
            PlanOutcome.Busy -> error(exchange, 409, CODE_BUSY, BUSY_MESSAGE)
        }
    }

    internal fun claim(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") {
            error(exchange, 405, CODE_METHOD, "Use POST for $PATH_CLAIM.")
            return
        }
        if (claims.isClaimed()) {
            error(exchange, 409, CODE_ALREADY_CLAIMED, ALREADY_CLAIMED_MESSAGE)
            return
        }
        val body = body(exchange)
        if (body == null) {
            error(exchange, 400, CODE_BAD_REQUEST, BAD_JSON_MESSAGE)
            return
        }
        // A bringUp object names the fingerprint of the plan /calrolia/plan showed; without one the
        // claim adopts the server as it is.
        val bringUpBody = body["bringUp"] as? JsonObject
        // A bringUp value that is present but not a JSON object, such as a string or an array,
        // falls through to Adopt.
        val intent = if (bringUpBody != null) {
            ClaimIntent.BringUp(
                planFingerprint = bringUpBody.str("planFingerprint").orEmpty(),
                mediaRoot = bringUpBody.str("mediaRoot").orEmpty(),
                serverMediaRoot = bringUpBody.str("serverMediaRoot"),
                serverName = bringUpBody.str("serverName"),
            )
        } else {
            ClaimIntent.Adopt
        }
        // adminToken/adminUserId count only as a pair. allowConfiguredServer is false when absent.
        val request = ClaimRequest(
            claimCode = body.str("claimCode").orEmpty(),
            jellyfinUrl = body.str("jellyfinUrl").orEmpty(),
            adminUser = body.str("adminUser").orEmpty(),
            adminPassword = body.str("adminPassword").orEmpty(),
            adminToken = body.str("adminToken")?.takeIf { body.str("adminUserId") != null },
            adminUserId = body.str("adminUserId")?.takeIf { body.str("adminToken") != null },
            reachableLibraries = (body["reachableLibraries"] as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?.toSet().orEmpty(),
            allowConfiguredServer = body.bool("allowConfiguredServer") ?: false,
            intent = intent,
        )
        when (val outcome = runBlocking { service.claim(request) }) {
            is ClaimOutcome.Claimed -> json(exchange, 200, buildJsonObject {
                identity(this, outcome.record.companionId)
                put("claimed", true)
                // The claim token is handed out only in this response; status authenticates
                // later requests with it.
                put("claimToken", outcome.claimToken)
                put("claimedAt", outcome.record.claimedAt)
                outcome.record.homeServerId?.let { put("homeServerId", it) }
                outcome.record.jellyfinServerId?.let { put("jellyfinServerId", it) }
                put("bringUp", outcome.bringUp.toJson())
                // With no tick, the claim response never reports needsFunnelEnable as true and
                // carries no enable field.
                put("tailscale", tailscaleJson(outcome.login, tick = null))
                put("why", outcome.why)
            })
            ClaimOutcome.AlreadyClaimed ->
                error(exchange, 409, CODE_ALREADY_CLAIMED, ALREADY_CLAIMED_MESSAGE)
            is ClaimOutcome.BadRequest -> error(exchange, 400, CODE_BAD_REQUEST, outcome.why)
            is ClaimOutcome.SessionRejected -> error(exchange, 401, CODE_SESSION_REJECTED, outcome.why)
            is ClaimOutcome.ServerRefused -> error(exchange, 502, CODE_SERVER_REFUSED, outcome.why)
            is ClaimOutcome.ConfiguredServerNotOptedIn ->
                error(exchange, 409, CODE_CONFIGURED_SERVER, outcome.why)
            is ClaimOutcome.ServerNotSetUp -> error(exchange, 409, CODE_SERVER_NOT_SET_UP, outcome.why)
            is ClaimOutcome.BringUpNotAvailable -> error(exchange, 409, CODE_BRING_UP_NOT_AVAILABLE, outcome.why)
            // The plan the intent named no longer matches what the server would build: re-preview.
            is ClaimOutcome.PlanStale -> error(exchange, 409, CODE_PLAN_STALE, outcome.why)
            // Bring-up did not complete: the result block says what ran.
            is ClaimOutcome.BringUpRefused -> error(exchange, 409, CODE_BRING_UP_REFUSED, outcome.why) {
                // The partial bring-up result is placed beside the error object, not inside it.
                put("bringUp", outcome.result.toJson())
            }
            is ClaimOutcome.ProvisionFailed -> error(exchange, 502, CODE_PROVISION_FAILED, outcome.why)
            is ClaimOutcome.NoServerSession -> error(exchange, 409, CODE_NO_SERVER_SESSION, outcome.why)
            is ClaimOutcome.NoServerCredential -> error(exchange, 409, CODE_NO_SERVER_CREDENTIAL, outcome.why)
            ClaimOutcome.Busy -> error(exchange, 409, CODE_BUSY, BUSY_MESSAGE)
        }
    }

    private fun identity(builder: JsonObjectBuilder, id: String) {
        builder.put("product", PRODUCT)
        builder.put("version", version)
        builder.put("companionId", id)
        builder.put("claimCode", true)
        builder.put("mode", mode.wire)
        builder.put("sessionSource", sessionSource.wire)
    }

    private fun ServerFacts.toJson(): JsonObject = buildJsonObject {
        put("reachable", reachable)
        url?.let { put("url", it) }
        serverId?.let { put("serverId", it) }
        serverName?.let { put("serverName", it) }
        startupWizardCompleted?.let { put("startupWizardCompleted", it) }
        productName?.let { put("productName", it) }
    }

    /** Deliberately no userId, token or credential: path facts and a yes/no only. */
    private fun sessionJson(record: ClaimRecord?): JsonObject = buildJsonObject {
        put("source", sessionSource.wire)
        serverSession?.let { file ->
            put("serverDataDir", file.dataDir?.path.orEmpty())
            put("serverSessionFile", file.path?.path.orEmpty())
            put("serverSessionReadable", file.hasSession())
            // The readable session's non-secret identity: lets the claimer confirm which
            // credential this companion holds without handing one over.
            file.fingerprint()?.let { put("serverSessionFingerprint", it) }
            // The account the readable session names on disk.
            file.recordedAccountId()?.let { put("serverAccountId", it) }
            file.why()?.let { put("why", it) }
        }
        // A record that stored no session source is reported as an own-claim.
        record?.let { put("claimedBy", it.sessionSource ?: SessionSource.OwnClaim.wire) }
    }

    /** The server-credential ledger's truth: facts a person can act on, no token or fingerprint. */
    private fun credentialJson(): JsonObject? = serverCredential?.let { lookup ->
        runBlocking { lookup() }
    }?.let { verdict ->
        buildJsonObject {
            put("state", verdict.state.wire)
            verdict.kind?.let { put("kind", it.wire) }
            verdict.why?.let { put("why", it) }
        }
    }

    /** Facts about the tailnet, so a client can tell "still waiting" from "not seen yet". */
    private fun tailscaleJson(login: ParkedLogin?, tick: ReconcileTick?): JsonObject = buildJsonObject {
        put("cliPresent", tailscale.isInstalled())
        // The sign-in URL Calrolia is holding for the tailnet owner, if any.
        put("needsLogin", login != null)
        login?.let {
            put("loginUrl", it.url)
            // Sub-second digits are dropped from the timestamp.
            put("loginUrlAt", it.at.truncatedTo(ChronoUnit.SECONDS).toString())
        }
        // Logged in, Funnel still off: the tailnet owner must enable it.
        val needsFunnelEnable = tick?.enable == AutoEnableOutcome.NeedsFunnelEnable
        put("needsFunnelEnable", needsFunnelEnable)
        if (needsFunnelEnable) {
            // A failing or blank lookup just leaves funnelEnableUrl out.
            runCatching { funnelEnable() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { put("funnelEnableUrl", it) }
        }
        tick?.let { put("enable", it.enable.name) }
        // Best-effort and cached: observability must never fail a status call.
        tailnetName()?.let { put("tailnet", it) }
    }

    private fun tailnetName(): String? {
        // Only a non-blank name is cached. A failed or empty lookup is retried on the next call,
        // and a cached name is kept for the life of this object. Two concurrent calls may both run
        // the lookup, and the last write wins.
        tailnet?.let { return it }
        val discovered = runBlocking { runCatching { tailscale.status()?.tailnet }.getOrNull() }?.takeIf { it.isNotBlank() }
        if (discovered != null) tailnet = discovered
        return discovered
    }

    private fun ReconcileTick?.toJson(): JsonObject = buildJsonObject {
        if (this@toJson == null) {
            put("ran", false)
            put("why", "Calrolia has not finished its first check on this server yet.")
        } else {
            val r = rendered()
            // Measured here, at the moment of being seen, on the wall clock: a tick that has stopped
            // advancing is observable from outside the process rather than only by tailing its log.
            val ageMs = Duration.between(at, now()).toMillis().coerceAtLeast(0L)
            put("ran", true)
            put("seq", seq)
            put("at", at.toString())
            put("ms", elapsedMs)
            // Integer division rounds down, so an age of 59999 ms reports 59 seconds.
            put("ageSeconds", ageMs / 1000)
            // The comparison is strict. With the default 300000 ms interval the horizon is 600000
            // ms. A 20000 ms interval would give 40000, which the 60000 ms floor raises to 60000.
            put("stale", ageMs > staleAfterMs)
            put("claimed", claimed)
            put("entitled", entitled)
            put("needsSignIn", needsSignIn)
            put("withdraw", withdraw.name)
            put("enable", enable.name)
            put("reissue", reissue.outcome.name)
            put("checked", r.checked.strings())
            put("converged", r.converged.strings())
            put("skipped", r.skipped.strings())
            put("why", r.why)
            put("line", r.line)
        }
    }

    /** A null result renders as `ran: false`. */
    private fun BringUpResult?.toJson(): JsonObject = buildJsonObject {
        if (this@toJson == null) {
            put("ran", false)
        } else {
            put("ran", true)
            put("outcome", this@toJson.outcome.name)
            put("bootstrapped", this@toJson.bootstrapped)
            put("created", this@toJson.created.map { it.render() }.strings())
            put("kept", this@toJson.alreadyCovered.strings())
            put("differs", this@toJson.mismatches.map { it.why }.strings())
            put("transcodingApplied", this@toJson.transcodingApplied)
            put("why", this@toJson.why)
            put("line", this@toJson.render())
        }
    }

    // The plan, structured for clients; `planFingerprint` is what a bring-up claim sends back.
    private fun BringUpPlan.toJson(): JsonObject = buildJsonObject {
        put("planFingerprint", fingerprint)
        // Missing values are sent as "", so clients always find a string here.
        put("serverId", serverId.orEmpty())
        put("serverName", serverName.orEmpty())
        put("wizardCompleted", wizardCompleted)
        put("bootstrap", bootstrap)
        put("writes", writes)
        blocked?.let { put("blocked", it) }
        put("lines", render().strings())
        put("create", buildJsonArray {
            create.forEach { lib: PlannedLibrary ->
                add(buildJsonObject {
                    put("folder", lib.folder.name)
                    put("name", lib.name)
                    put("type", lib.type.serialName)
                    put("path", lib.path)
                    put("why", lib.why)
                })
            }
        })
        put("keep", buildJsonArray {
            alreadyCovered.forEach { covered: CoveredFolder ->
                add(buildJsonObject {
                    put("folder", covered.folder.name)
                    put("library", covered.existingName)
                })
            }
        })
        put("differs", buildJsonArray {
            mismatches.forEach { mismatch: TypeMismatch ->
                add(buildJsonObject {
                    put("folder", mismatch.folder.name)
                    put("library", mismatch.existingName)
                    // A library with no recorded type reports "" for was.
                    put("was", mismatch.existingType?.serialName.orEmpty())
                    put("wanted", mismatch.plannedType.serialName)
                    put("why", mismatch.why)
                })
            }
        })
        put("skipped", buildJsonArray {
            refusals.forEach { refusal: PlanRefusal ->
                add(buildJsonObject {
                    put("folder", refusal.folder.name)
                    put("why", refusal.why)
                })
            }
        })
        put("transcoding", buildJsonObject {
            put("hardware", transcoding.hardware.serialName)
            put("apply", transcoding.apply)
            put("why", transcoding.why)
            put("line", transcoding.render())
        })
    }

    /** The headline `why`, grounded in state rather than reused, so it never overstates what ran. */
    private fun statusWhy(claimed: Boolean, facts: ServerFacts, tick: ReconcileTick?, login: ParkedLogin?): String = when {
        // Phrasing is keyed off `mode` so a companion that does not run bring-up is worded as the
        // watch-from-anywhere part rather than as the server itself.
        !claimed && !facts.reachable && !mode.runsBringUp ->
            "Calrolia's watch-from-anywhere part is running and waiting to be set up. It cannot see " +
                "your server yet - if you have only just started them both, give it a minute."
        // The order of these branches matters. Unreachability is worded before the unclaimed
        // cases, and a parked login outranks the tick's own reason once the companion is claimed.
        !claimed && !facts.reachable ->
            "This Calrolia server is running and waiting to be set up. It cannot see a " +
                "Jellyfin server yet - if you have only just started them both, give it a minute."
        !claimed && !mode.runsBringUp ->
            "Calrolia's watch-from-anywhere part is running beside your server and waiting to be " +
                "switched on. Open Calrolia on your TV, phone or PC and finish turning on watching away from home."
        !claimed ->
            "This Calrolia server is running and waiting to be set up. Open Calrolia on your " +
                "TV, phone or PC and choose the option for a server that runs on your NAS."
        // A parked sign-in is reported ahead of whatever the latest tick says.
        login != null ->
            "Your server is set up. It is waiting for you to finish signing in to Tailscale - Calrolia " +
                "will turn on watching from anywhere by itself once you have."
        tick == null -> "Your server is set up. Calrolia is running its first check now."
        else -> tick.why()
    }

    private fun bearer(exchange: HttpExchange): String? {
        val header = exchange.requestHeaders.getFirst(HEADER_AUTH) ?: return null
        val token = header.removePrefix("Bearer ").trim()
        // A header without the exact case-sensitive "Bearer " prefix is left unchanged by
        // removePrefix, and the equality test then turns it into null. "Bearer" followed only by
        // spaces trims to blank and is also null.
        return token.takeIf { it.isNotBlank() && it != header.trim() }
    }

    /** Null means the body was absent, oversized or not a JSON object: each is a bad_request, not a 500. */
    private fun body(exchange: HttpExchange): JsonObject? {
        // +1: the one byte past the cap is exactly what distinguishes "exactly at the cap" from "over".
        val read = runCatching { exchange.requestBody.readAtMost(MAX_BODY_BYTES + 1) }.getOrNull() ?: return null
        // Oversized is never buffered whole: drain a bounded amount and refuse it.
        if (read.size > MAX_BODY_BYTES) {
            runCatching { exchange.requestBody.discardAtMost(DISCARD_LIMIT_BYTES) }
            return null
        }
        val text = runCatching { read.decodeToString() }.getOrNull() ?: return null
        return runCatching { JSON.parseToJsonElement(text).jsonObject }.getOrNull()
    }

    /** Reads at most [max] + 1 bytes, never the whole stream. */
    private fun InputStream.readAtMost(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(READ_CHUNK_BYTES)
        // Using <= rather than < lets the loop fetch the one extra byte that proves the body is
        // over the cap. A body of exactly 262144 bytes ends at -1 with nothing extra read.
        while (out.size() <= max) {
            // Each read asks for no more than the bytes still allowed, so the buffer stops at
            // exactly max + 1. With max = 262144 and 262140 bytes already read, the next read asks
            // for at most 5.
            val n = read(chunk, 0, minOf(chunk.size, max + 1 - out.size()))
            if (n < 0) break
            out.write(chunk, 0, n)
        }
        return out.toByteArray()
    }

    /** Drains and discards at most about [max] bytes: enough to terminate the exchange, capped so a
     *  hostile length cannot turn our cleanup into the attack. */
    private fun InputStream.discardAtMost(max: Long) {
        val chunk = ByteArray(READ_CHUNK_BYTES)
        var drained = 0L
        // The limit is checked before each read, so draining can go past max by up to one chunk.
        // With the 8 MiB limit, at most 8,388,608 + 8191 bytes are consumed.
        while (drained < max) {
            val n = read(chunk, 0, chunk.size)
            if (n < 0) break
            drained += n
        }
    }

    private fun json(exchange: HttpExchange, status: Int, payload: JsonObject) {
        val bytes = payload.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.add("Cache-Control", "no-store")
        // The declared length is the UTF-8 byte count, not the character count. For example, "é"
        // is 2 bytes. A JSON object is always at least "{}", so the length is never 0, which would
        // switch the exchange to chunked mode.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        // use closes the response stream, which finishes the response before handle closes the
        // exchange.
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(
        exchange: HttpExchange,
        status: Int,
        code: String,
        message: String,
        extra: JsonObjectBuilder.() -> Unit = {},
    ) {
        json(exchange, status, buildJsonObject {
            putJsonObject("error") {
                put("code", code)
                put("message", message)
            }
            extra(this)
        })
    }

    private fun List<String>.strings(): JsonArray = JsonArray(map { JsonPrimitive(it) })

    // A blank string counts as absent, the same as a missing key or a non-string value that has no
    // content.
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    // Anything not read as a boolean counts as absent, and the callers then default it to false.
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    /**
     * What could be read of the server's state. Unreachable is still a useful
     * answer: it is what lets a client show "is the server up yet?" to a person.
     */
    data class ServerFacts(
        val reachable: Boolean,
        val url: String?,
        val serverId: String? = null,
        val serverName: String? = null,
        val startupWizardCompleted: Boolean? = null,
        val productName: String? = null,
    )

    companion object {
        const val PRODUCT = "calrolia-companion"

        const val DEFAULT_PORT = 48090
        const val BIND_ALL = "0.0.0.0"

        /** Claim state and server facts. */
        const val PATH_STATUS = "/calrolia/status"

        /** The preview of what a bring-up claim would do. */
        const val PATH_PLAN = "/calrolia/plan"

        /** Claims this companion for a server. */
        const val PATH_CLAIM = "/calrolia/claim"

        /** Carries `Bearer <claim token>`. */
        const val HEADER_AUTH = "Authorization"

        // Error codes a client branches on, kept apart from the sentences.
        const val CODE_NOT_HOME = "not_on_home_network"
        const val CODE_ALREADY_CLAIMED = "already_claimed"
        const val CODE_BAD_REQUEST = "bad_request"
        const val CODE_SESSION_REJECTED = "session_rejected"
        const val CODE_SERVER_REFUSED = "server_refused"
        const val CODE_PLAN_STALE = "plan_stale"
        const val CODE_CONFIGURED_SERVER = "configured_server"
        const val CODE_SERVER_NOT_SET_UP = "server_not_set_up"
        const val CODE_BRING_UP_NOT_AVAILABLE = "bring_up_not_available"
        const val CODE_BRING_UP_REFUSED = "bring_up_refused"
        const val CODE_PROVISION_FAILED = "provision_failed"
        const val CODE_NO_SERVER_SESSION = "no_server_session"
        const val CODE_NO_SERVER_CREDENTIAL = "no_server_credential"
        const val CODE_METHOD = "method_not_allowed"
        const val CODE_INTERNAL = "internal_error"
        const val CODE_BUSY = "busy"

        // User-facing messages.
        const val NOT_HOME_MESSAGE: String =
            "Calrolia only answers devices on the same home network as your server, " +
                "and this request came from somewhere else."
        const val ALREADY_CLAIMED_MESSAGE: String =
            "This Calrolia server has already been set up. To set it up again from scratch, delete " +
                "its config folder on your NAS and start it again - that is the only way to reset " +
                "it, on purpose."
        const val BAD_JSON_MESSAGE: String = "Calrolia could not read that request."
        const val BRING_UP_NOT_AVAILABLE_MESSAGE: String =
            "This part of Calrolia only turns on watching away from home - your server is already " +
                "set up, so there is nothing here to set up again. If you meant to add a server " +
                "Calrolia has not seen before, start again from the Calrolia app on your TV, " +
                "phone or PC."
        const val BUSY_MESSAGE: String =
            "Calrolia is already setting up a server on that box right now. Wait for it to finish, " +
                "then try again from here if you still need to."
        /** Unexpected internal fault while serving a LAN request. */
        const val INTERNAL_MESSAGE: String = "Something went wrong inside Calrolia's server. Nothing was changed. Try again in a moment."

        /** A parked sign-in URL at least this old is refreshed. */
        const val LOGIN_URL_TTL_MS = 5 * 60_000L

        /** Minimum time between login refreshes triggered by status calls. */
        const val LOGIN_REFRESH_MIN_MS = 30_000L

        private const val BACKLOG = 8
        private const val THREADS = 4

        /** A request body past this is refused. */
        private const val MAX_BODY_BYTES = 256 * 1024
        private const val READ_CHUNK_BYTES = 8 * 1024

        /** Most we drain from an oversized body before giving up on it. */
        private const val DISCARD_LIMIT_BYTES = 8L * 1024 * 1024

        /** Floor for the staleness horizon. */
        private const val STALE_FLOOR_MS = 60_000L

        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
