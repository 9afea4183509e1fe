package com.calrolia.desktop.companion

import com.calrolia.desktop.companion.bringup.BringUpConfirmation
import com.calrolia.desktop.companion.bringup.BringUpOutcome
import com.calrolia.desktop.companion.bringup.BringUpRequest
import com.calrolia.desktop.companion.bringup.BringUpResult
import com.calrolia.desktop.companion.bringup.JellyfinBringUp
import com.calrolia.desktop.companion.bringup.MediaFolderScanner
import com.calrolia.desktop.companion.bringup.TranscodingPlanner
import com.calrolia.desktop.remote.ClaimProvisionOutcome
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.UpResult
import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.setup.ServerAutoDetect
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.time.Duration
import java.time.Instant

/**
 * Constants, so every companion claim reports the same label and platform.
 */
const val COMPANION_DEVICE_LABEL = "Calrolia on your server"
const val COMPANION_PLATFORM = "companion"

/**
 * The "turn on watching from anywhere" flow of the companion.
 *
 * A claim optionally brings a Jellyfin server up (only in [SidecarMode.Companion] mode, which
 * has a [bringUpFactory]), acquires a Calrolia account session - by redeeming a pairing code, or
 * in [SessionSource.ServerSession] by adopting the session the server is already set up with -
 * connects to the server, provisions remote access and finally writes the claim record.
 *
 * Only one plan or claim runs at a time, guarded by [gate]; a second caller gets Busy.
 */
class ClaimService(
    private val paths: CompanionPaths,
    private val claims: ClaimStore,
    private val companionId: String,
    private val prefs: AppPrefs,
    private val accounts: AccountStore,
    private val setup: SetupFlow,             // drives ONLY the sign-in fallback
    private val control: ControlPlaneClient,  // control-plane pairing redeem
    private val remote: RemoteEnableController,
    private val tailscale: TailscaleCli,
    /** Null in [SidecarMode.Sidecar], which has nothing to create. */
    private val bringUpFactory: (() -> JellyfinBringUp)?,
    private val mode: SidecarMode = DEFAULT_SIDECAR_MODE,
    private val sessionSource: SessionSource = SessionSource.OwnClaim,
    /**
     * Reads the Calrolia account session the server itself is set up with.
     * Required iff [sessionSource] is [SessionSource.ServerSession].
     */
    private val serverSession: ServerSessionFile? = null,
    private val log: (String) -> Unit = ::println,
    private val now: () -> Instant = { Instant.now() },
    /** The box's persisted record of the delegated credential it minted. */
    private val delegatedStore: DelegatedCredentialStore = DelegatedCredentialStore.at(paths),
    /** Sent to the server when asking for a delegated credential. */
    private val version: String = "dev",
) {
    /** Exactly one plan/claim attempt at a time. */
    private val gate = Mutex()

    /** The parked headless Tailscale login URL, if the node needs one. */
    @Volatile private var parkedLogin: ParkedLogin? = null

    /**
     * What kind of credential signed this box onto its server, as known by this process.
     * Until it is known (e.g. after a restart), [credentialKind] falls back to the stored records.
     */
    @Volatile private var lastCredentialKind: ServerCredentialKind? = null

    /** When the box last asked for a delegated credential upgrade. */
    @Volatile private var delegatedUpgradeAskedAt: Instant? = null

    init {
        // Companion mode must be given a bring-up factory and Sidecar mode must not. A mismatch
        // fails construction instead of failing later in plan or claim.
        require(mode.runsBringUp == (bringUpFactory != null)) {
            "ClaimService was built in ${mode.wire} mode with ${if (bringUpFactory == null) "no bring-up" else "a bring-up"}; " +
                "${SidecarMode.Companion.wire} mode requires one and ${SidecarMode.Sidecar.wire} mode forbids one."
        }
        // ServerSession must be given a ServerSessionFile and OwnClaim must not. acquireSession
        // relies on this for its checkNotNull.
        require((sessionSource == SessionSource.ServerSession) == (serverSession != null)) {
            "ClaimService was built with session source ${sessionSource.wire} and " +
                "${if (serverSession == null) "no server session file" else "a server session file"}; " +
                "${SessionSource.ServerSession.wire} requires one and ${SessionSource.OwnClaim.wire} forbids one."
        }
    }

    /** The parked Tailscale login URL, if this node needs the operator to finish login. */
    fun login(): ParkedLogin? = parkedLogin

    /** The node is logged in - the parked login no longer needs finishing. */
    fun clearParkedLogin() {
        // The log line is written only on the transition from parked to cleared, so repeated calls
        // stay quiet.
        if (parkedLogin != null) {
            parkedLogin = null
            log(line("tailscale=login-complete why=\"the node no longer needs an interactive login\""))
        }
    }

    // ---- plan ------------------------------------------------------------------------------

    /**
     * The "here is what Calrolia would create" step. Never writes anything. Not available
     * without a bring-up, i.e. in [SidecarMode.Sidecar].
     */
    suspend fun plan(request: PlanRequest): PlanOutcome {
        val factory = bringUpFactory ?: return PlanOutcome.NotAvailable(
            "This part of Calrolia only turns on watching away from home - your server is already set up, " +
                "so there is nothing here to set up again. If you meant to add a server Calrolia has not " +
                "seen before, start again from the Calrolia app on your TV, phone or PC.",
        )
        // tryLock never suspends, so a second plan or claim gets Busy at once instead of queueing.
        // The NotAvailable check above runs before the lock, so in Sidecar mode that answer comes
        // back even while another call holds the gate, and there is no lock to release on that
        // path.
        if (!gate.tryLock()) return PlanOutcome.Busy
        try {
            validateServer(
                request.jellyfinUrl,
                request.adminUser,
                request.adminPassword,
                serverProductName = productNameIfItCouldMatter(
                    request.jellyfinUrl, request.adminPassword, sessionInsteadOfName = false,
                ),
            )?.let { return PlanOutcome.BadRequest(it) }
            return try {
                PlanOutcome.Planned(factory().plan(bringUpRequest(request)))
            } catch (t: Throwable) {
                // The bring-up's own message is preferred. The generic text is used only when the
                // error has none.
                PlanOutcome.Refused(t.message ?: "Calrolia could not reach your Jellyfin server. Make sure it is running, then try again.")
            }
        } finally {
            gate.unlock()
        }
    }

    // ---- claim -----------------------------------------------------------------------------

    /**
     * Run the whole claim flow. Returns one of the [ClaimOutcome]s; anything other than
     * [ClaimOutcome.Claimed], and any thrown error, rolls back what this attempt changed.
     */
    suspend fun claim(request: ClaimRequest): ClaimOutcome {
        if (!gate.tryLock()) return ClaimOutcome.Busy
        try {
            val undo = ClaimUndo()
            return try {
                val outcome = attemptClaim(request, undo)
                // simpleName is null for anonymous classes, so "refused" stands in for it in the
                // log.
                if (outcome !is ClaimOutcome.Claimed) rollBack(undo, outcome::class.simpleName ?: "refused")
                outcome
            } catch (t: Throwable) {
                // Rollback runs before the error is rethrown, so the caller still sees the
                // original exception.
                rollBack(undo, t.javaClass.simpleName)
                throw t
            }
        } finally {
            gate.unlock()
        }
    }

    /**
     * Undo what this attempt did - best effort. Each step is shielded, and a step that
     * fails is reported in the log rather than thrown.
     */
    private suspend fun rollBack(undo: ClaimUndo, why: String) {
        if (undo.nothingToDo) return
        // Only steps this attempt recorded in ClaimUndo are undone. Each runs inside runCatching,
        // so one failing does not stop the other; a failure is logged as COULD-NOT-RESTORE and
        // never thrown.
        val sessionRestored = undo.savedSession.takeIf { it }?.let { runCatching { accounts.clear() }.isSuccess } ?: false
        val reMarked = undo.clearedOffMarker.takeIf { it }?.let { runCatching { prefs.saveRemoteTurnedOff(true) }.isSuccess } ?: false
        log(
            line(
                "claim=rolled-back after=$why " +
                    "session=${if (undo.savedSession) yn(sessionRestored) else "untouched"} " +
                    "off-marker=${if (undo.clearedOffMarker) yn(reMarked) else "untouched"}",
            ),
        )
    }

    private fun yn(ok: Boolean): String = if (ok) "restored" else "COULD-NOT-RESTORE"

    /** What this attempt did, so rollback can undo exactly that and nothing more. */
    private class ClaimUndo {
        /** The account session was saved to the [AccountStore]. */
        var savedSession = false

        /** The remote-off marker was cleared. */
        var clearedOffMarker = false

        /**
         * When nothing was changed, rollback returns without writing a log line.
         */
        val nothingToDo get() = !savedSession && !clearedOffMarker
    }

    /**
     * Get the Calrolia account session: adopt the server's own session in
     * [SessionSource.ServerSession], otherwise redeem the pairing code.
     */
    private suspend fun acquireSession(request: ClaimRequest): SessionAcquisition =
        when (sessionSource) {
            SessionSource.ServerSession -> {
                val file = checkNotNull(serverSession) { "the ${sessionSource.wire} source ran with no file" }
                val bearer = file.read()
                    ?: return SessionAcquisition.Refused(
                        ClaimOutcome.NoServerSession(
                            file.why() ?: "Calrolia could not read the account your server is set up with.",
                        ),
                    )
                // A code sent in this mode is never redeemed. It is only logged.
                if (request.claimCode.isNotBlank()) {
                    log(line("claim=code-ignored why=\"this box uses the Calrolia account its server is already set up with, so no code is redeemed\""))
                }
                // The bearer read from the server's file is checked with the control plane before
                // it is adopted. Only its fingerprint reaches the log.
                when (val me = control.accountMe(bearer)) {
                    is CpResult.Ok -> SessionAcquisition.Acquired(
                        accountId = me.value.accountId,
                        sessionToken = bearer,
                        email = me.value.email,
                        entitled = me.value.entitled,
                        verb = "adopted",
                        fingerprint = ServerSessionFile.fingerprintOf(bearer),
                    )
                    is CpResult.Error -> SessionAcquisition.Refused(
                        ClaimOutcome.SessionRejected(
                            "Calrolia could not use the account your server is set up with. Open Calrolia on the app " +
                                "you are holding and set your server up again, then try this once more. (${me.message})",
                        ),
                    )
                }
            }
            SessionSource.OwnClaim -> {
                // A failed redeem refuses the claim before anything is saved.
                val redeemed = when (val r = control.redeemPairing(request.claimCode, "Calrolia on your server", "companion")) {
                    is CpResult.Error -> return SessionAcquisition.Refused(
                        ClaimOutcome.SessionRejected(
                            "Calrolia could not finish setting this server up. Go back on the app you are holding and " +
                                "set your server up again - the setup code only lasts a few minutes. (${r.message})",
                        ),
                    )
                    is CpResult.Ok -> r.value
                }
                // The e-mail is only for display; a failed lookup does not fail the session.
                val email = when (val me = control.accountMe(redeemed.sessionToken)) {
                    is CpResult.Ok -> me.value.email
                    is CpResult.Error -> {
                        // The email falls back to the empty string, and the session is still
                        // acquired.
                        log(line("claim=email-unread why=${me.code} (cosmetic; the session itself is good)"))
                        ""
                    }
                }
                SessionAcquisition.Acquired(
                    accountId = redeemed.accountId,
                    sessionToken = redeemed.sessionToken,
                    email = email,
                    entitled = redeemed.entitled,
                    verb = "minted",
                    fingerprint = null,
                )
            }
        }

    private suspend fun attemptClaim(request: ClaimRequest, undo: ClaimUndo): ClaimOutcome {
        // An existing claim is refused before any probe, validation or session work, so this
        // return has nothing to roll back.
        if (claims.isClaimed()) return ClaimOutcome.AlreadyClaimed
        // A credential is needed only in Sidecar mode with ServerSession. Either a non-blank admin
        // token or a non-blank username satisfies it.
        if (needsServerCredential() && request.adminToken.isNullOrBlank() && request.adminUser.isBlank()) {
            return ClaimOutcome.NoServerCredential(
                "Calrolia's watch-from-anywhere part has not been given permission to use your server yet. " +
                    "Open Calrolia on the device you set your server up with, go to watching away from home, " +
                    "and set it up once more - it takes a few seconds and changes nothing else.",
            )
        }
        // A handed-over admin token stands in for the username and password.
        val sessionInsteadOfName = !request.adminToken.isNullOrBlank()
        // The server is probed over the network only when the password is blank and no admin token
        // stands in. Otherwise this is null.
        val serverProductName = productNameIfItCouldMatter(
            request.jellyfinUrl,
            request.adminPassword,
            sessionInsteadOfName = sessionInsteadOfName,
        )
        validateServer(
            request.jellyfinUrl,
            request.adminUser,
            request.adminPassword,
            sessionInsteadOfName = sessionInsteadOfName,
            serverProductName = serverProductName,
        )?.let {
            return ClaimOutcome.BadRequest(it)
        }
        // Only OwnClaim redeems a code. ServerSession ignores the code, so a blank one is allowed
        // there.
        if (sessionSource == SessionSource.OwnClaim && request.claimCode.isBlank()) {
            return ClaimOutcome.BadRequest(
                "Calrolia could not tell which account this server belongs to. Sign in on the app you are holding and try again.",
            )
        }

        // Adopt yields null for plan, which skips bring-up. Its refusal returns before any session
        // is saved.
        val plan: ClaimIntent.BringUp? = when (val intent = request.intent) {
            ClaimIntent.Adopt -> adoptRefusal(request)?.let { return it }
            is ClaimIntent.BringUp -> {
                if (bringUpFactory == null) {
                    return ClaimOutcome.BringUpNotAvailable(
                        "This part of Calrolia only turns on watching away from home - your server is already set up, " +
                            "so there is nothing here to set up again. If you meant to add a server Calrolia has not " +
                            "seen before, start again from the Calrolia app on your TV, phone or PC.",
                    )
                }
                intent
            }
        }

        val acquisition = acquireSession(request)
        if (acquisition is SessionAcquisition.Refused) return acquisition.outcome
        // A Refused acquisition returned above, so this cast cannot fail.
        acquisition as SessionAcquisition.Acquired
        accounts.saveSession(acquisition.accountId, acquisition.sessionToken, acquisition.email, acquisition.entitled)
        // The flag is set only after saveSession returns. If the save itself throws, the flag
        // stays false and rollback does not clear the store.
        undo.savedSession = true
        log(
            line(
                "claim=session-${acquisition.verb} source=${sessionSource.wire} " +
                    "account=${acquisition.accountId} entitled=${acquisition.entitled}" +
                    (acquisition.fingerprint?.let { " fp=$it" } ?: ""),
            ),
        )

        var bringUpResult: BringUpResult? = null
        var serverIdFromPlan: String? = null
        if (plan != null) {
            // The session is already saved at this point, so this refusal and every later
            // non-Claimed return is rolled back by claim().
            if (!awaitStartupAccepting(request.jellyfinUrl)) {
                return ClaimOutcome.ServerRefused(
                    "Calrolia found your Jellyfin server but it is still starting up, so it is not ready to be set up yet. " +
                        "Give it a minute and try again.",
                )
            }
            // This cannot be null here, because a BringUp intent without a factory already
            // returned BringUpNotAvailable above.
            val factory = bringUpFactory ?: error("a bring-up ran in ${mode.wire} mode")
            val bringUp = factory()
            val planRequest = bringUpRequest(request, plan)
            // Re-plan against the current server; the fingerprint must match the reviewed plan.
            val fresh = try {
                bringUp.plan(planRequest)
            } catch (t: Throwable) {
                return ClaimOutcome.ServerRefused("Calrolia could not reach your Jellyfin server to set it up. Make sure it is running, then try again.")
            }
            serverIdFromPlan = fresh.serverId
            // The fresh plan must produce the same fingerprint the user reviewed. Any change on
            // the server between plan() and claim() stops the claim before apply writes anything.
            if (fresh.fingerprint != plan.planFingerprint) {
                return ClaimOutcome.PlanStale(
                    "Your server changed while you were reviewing what Calrolia would set up, so nothing was written. " +
                        "Start setup again to see how it looks now.",
                )
            }
            val result = try {
                bringUp.apply(planRequest, fresh, BringUpConfirmation.of(fresh))
            } catch (t: Throwable) {
                val reason = t.message ?: "the server stopped answering"
                return ClaimOutcome.BringUpRefused("Calrolia could not finish setting your server up: $reason. Nothing else was changed.", null)
            }
            log(result.render())
            // Only Refused and Failed stop the claim. Every other bring-up outcome continues to
            // connect.
            if (result.outcome == BringUpOutcome.Refused || result.outcome == BringUpOutcome.Failed) {
                return ClaimOutcome.BringUpRefused(result.why, result)
            }
            bringUpResult = result
        }

        // The error from connect is dropped. The message depends only on whether an admin token
        // was handed over.
        connect(request, bringUpResult, serverIdFromPlan).exceptionOrNull()?.let {
            return ClaimOutcome.ServerRefused(
                if (request.adminToken.isNullOrBlank()) {
                    "Calrolia could not sign in to your Jellyfin server with that username and password. Check them and try again."
                } else {
                    "Your server would not accept the permission Calrolia was given for it. Set watching away from home up once more from the Calrolia app on the device you set your server up with."
                },
            )
        }

        // Reachable libraries are saved before the off-marker is cleared. A failure here therefore
        // leaves the marker untouched.
        runCatching { prefs.saveReachableLibraries(request.reachableLibraries) }.exceptionOrNull()?.let {
            return ClaimOutcome.ProvisionFailed(
                it.message ?: "Calrolia could not set which libraries can be reached away from home.",
            )
        }

        // The off-marker counts as cleared only when the save succeeded. A failed save does not
        // stop the claim and is not undone.
        if (runCatching { prefs.saveRemoteTurnedOff(false) }.isSuccess) undo.clearedOffMarker = true
        // Every outcome other than Provisioned returns, and claim() then rolls back this attempt.
        val homeServerId = when (val p = remote.registerAndScopeForClaim()) {
            is ClaimProvisionOutcome.Provisioned -> p.homeServerId
            ClaimProvisionOutcome.SessionRejected ->
                return ClaimOutcome.SessionRejected(
                    "Calrolia's sign-in expired while your server was being set up. Sign in again on the app you are " +
                        "holding, then try once more.",
                )
            ClaimProvisionOutcome.NoSession, ClaimProvisionOutcome.NoServer ->
                return ClaimOutcome.ProvisionFailed(
                    "Calrolia lost track of your account or your server part way through. Try setting it up again.",
                )
            is ClaimProvisionOutcome.RegisterFailed -> return ClaimOutcome.ProvisionFailed(p.message)
            is ClaimProvisionOutcome.ScopeFailed -> return ClaimOutcome.ProvisionFailed(p.message)
        }
        log(line("claim=provisioned homeServer=$homeServerId"))

        // Run `tailscale up` once now, so a node that needs an interactive login parks its URL.
        refreshLogin()

        // claim.json records only the sha-256 fingerprint of the token, never the raw token.
        val token = ClaimStore.mintToken()
        // Only the SHA-256 hex of the token is written to the record. The raw token reaches the
        // caller only through ClaimOutcome.Claimed.
        val tokenFingerprint = ClaimStore.sha256Hex(token)
        val createdUtc = nowIso(now)
        // A missing or unreadable server id is recorded as null rather than failing the claim.
        val serverId = runCatching { prefs.serverId() }.getOrNull()
        val record = ClaimRecord(
            companionId = companionId,
            claimTokenSha256 = tokenFingerprint,
            claimedAt = createdUtc,
            homeServerId = homeServerId,
            jellyfinServerId = serverId,
            jellyfinUrl = request.jellyfinUrl,
            sessionSource = sessionSource.wire,
            serverCredentialKind = lastCredentialKind?.wire,
        )

        // The store can still answer AlreadyClaimed or Unwritable. Both are non-Claimed outcomes,
        // so the session and off-marker changes from this attempt are rolled back.
        return when (val w = claims.claim(record)) {
            is ClaimWrite.Written -> {
                log(line("claim=complete companion=$companionId homeServer=$homeServerId file=${paths.profileDir}/claim.json"))
                // parkedLogin is read after refreshLogin above, so the outcome carries any login
                // URL that run just found.
                ClaimOutcome.Claimed(token, w.record, bringUpResult, parkedLogin, whyClaimed(parkedLogin != null, acquisition.entitled))
            }
            ClaimWrite.AlreadyClaimed -> ClaimOutcome.AlreadyClaimed
            is ClaimWrite.Unwritable -> ClaimOutcome.ProvisionFailed(w.why)
        }
    }

    /** Refresh the parked Tailscale login URL via `tailscale up`. */
    suspend fun refreshLogin(): ParkedLogin? {
        // A thrown up() becomes null and falls to the else branch. The existing parked URL is kept
        // rather than cleared.
        parkedLogin = when (val up = runCatching { tailscale.up() }.getOrNull()) {
            is UpResult.NeedsLogin -> ParkedLogin(url = up.url, at = now())
                .also { log(line("tailscale=needs-login url=${it.url}")) }
            // Logged in - drop any stale parked URL.
            is UpResult.LoggedIn -> null
            // No answer (or any other result) - keep whatever is already parked.
            else -> parkedLogin
        }
        return parkedLogin
    }

    // ---- the server-touching step ------------------------------------------------------------

    /**
     * The server's product name, probed only when a blank password is about to be judged
     * (no password and no session standing in for the name); otherwise null.
     */
    private fun productNameIfItCouldMatter(
        url: String,
        password: String,
        sessionInsteadOfName: Boolean,
    ): String? {
        if (password.isNotBlank() || sessionInsteadOfName) return null
        return CompanionServerProbe.facts(url).productName
    }

    /**
     * Why adopting the server at [request]'s address is refused, or null when it may go ahead:
     * unreachable, not set up yet, set up but not explicitly chosen, or unknown setup state.
     */
    private fun adoptRefusal(request: ClaimRequest): ClaimOutcome? {
        val facts = CompanionServerProbe.facts(request.jellyfinUrl)
        if (!facts.reachable) {
            return ClaimOutcome.ServerRefused(
                "Calrolia could not reach a Jellyfin server at ${request.jellyfinUrl} to check whether it is already " +
                    "set up, so it did not change anything. Make sure the server is running, then try again.",
            )
        }
        // Boolean? gives three states. False means not set up, true means set up, and null means
        // the probe could not tell, which is refused.
        return when (facts.startupWizardCompleted) {
            false -> {
                val serverName = facts.serverName ?: request.jellyfinUrl
                ClaimOutcome.ServerNotSetUp(
                    "\"$serverName\" has not been set up yet, so it has no accounts to sign in to and Calrolia did not " +
                        "change anything on it. Calrolia can set it up for you - go back, tell it where your media " +
                        "lives, and it will show you what it would create before it creates anything.",
                )
            }
            // An already configured server is adopted only when the request opts in explicitly.
            true -> if (request.allowConfiguredServer) {
                null
            } else {
                val serverName = facts.serverName ?: request.jellyfinUrl
                ClaimOutcome.ConfiguredServerNotOptedIn(
                    "\"$serverName\" is already set up as somebody's server, and Calrolia did not change anything on " +
                        "it. Setting it up here adds an account for watching away from home and decides which " +
                        "libraries that account can reach - so it is something to choose on purpose, not something " +
                        "to arrive at by typing an address. Choose it explicitly if that is the server you meant.",
                )
            }
            null -> ClaimOutcome.ServerRefused(
                "Calrolia could not tell whether the server at ${request.jellyfinUrl} has already been set up, so it " +
                    "did not change anything on it. Make sure that address is your Jellyfin server, then try again.",
            )
        }
    }

    /** The bring-up request for [request]; media folders are mapped onto the server's media root when given. */
    private fun bringUpRequest(request: PlanRequest): BringUpRequest {
        val root = File(request.mediaRoot)
        // Both slash kinds are trimmed. For example, serverMediaRoot "/srv/media/" with child
        // "Movies" maps to "/srv/media/Movies". Without a server root, the local absolute path is
        // used.
        val serverRoot = request.serverMediaRoot?.trimEnd('/', '\\')
        return BringUpRequest(
            baseUrl = request.jellyfinUrl,
            adminUser = request.adminUser,
            adminPassword = request.adminPassword,
            folders = MediaFolderScanner.scan(root) { child ->
                if (serverRoot == null) child.absolutePath else "$serverRoot/${child.name}"
            },
            hostVideo = TranscodingPlanner.probeHostVideo(),
            serverName = request.serverName,
            allowConfiguredServer = request.allowConfiguredServer,
        )
    }

    /** The bring-up request for a claim; paths come from its [intent]. */
    private fun bringUpRequest(request: ClaimRequest, intent: ClaimIntent.BringUp): BringUpRequest =
        bringUpRequest(
            PlanRequest(
                jellyfinUrl = request.jellyfinUrl,
                adminUser = request.adminUser,
                adminPassword = request.adminPassword,
                mediaRoot = intent.mediaRoot,
                serverMediaRoot = intent.serverMediaRoot,
                serverName = intent.serverName,
                allowConfiguredServer = request.allowConfiguredServer,
            ),
        )

    /**
     * What kind of credential this box holds, as far as it can tell: what this process last
     * connected with, else a held delegated credential record, else the claim record's word.
     */
    fun credentialKind(): ServerCredentialKind? =
        lastCredentialKind
            ?: if (delegatedStore.read()?.held == true) ServerCredentialKind.Delegated
            else ServerCredentialKind.of(claims.read()?.serverCredentialKind)

    /**
     * Switch a claimed box from an app-token onto a delegated credential, if the server
     * offers one. Asked at most once per [DELEGATED_UPGRADE_INTERVAL].
     *
     * The switch is three ordered writes: the delegated record (not yet held), the
     * credential itself, then the record marked as held.
     */
    suspend fun upgradeToDelegatedIfDue(): DelegatedUpgrade {
        // Order matters here. The claim must exist, the box must be on an app-token, and a stored
        // connection must exist before the interval is checked or recorded.
        if (claims.read() == null) return DelegatedUpgrade.NotClaimed
        if (credentialKind() != ServerCredentialKind.AppToken) return DelegatedUpgrade.NotNeeded

        // Having no stored connection, or failing to read it, is treated as nothing to upgrade.
        val stored = runCatching { prefs.connection() }.getOrNull() ?: return DelegatedUpgrade.NotNeeded

        val t = now()
        val asked = delegatedUpgradeAskedAt
        if (asked != null && Duration.between(asked, t) < DELEGATED_UPGRADE_INTERVAL) {
            return DelegatedUpgrade.NotDue
        }
        // The time is recorded before asking. A door-absent, kept or failed answer therefore also
        // waits the full interval. The record lives only in memory, so a restart allows an
        // immediate ask.
        delegatedUpgradeAskedAt = t

        val deviceId = DelegatedTokenDoor.deviceIdFor(companionId)
        val serverId = runCatching { prefs.serverId() }.getOrNull()
        val ask = DelegatedAsk(
            deviceId = deviceId,
            mayReplace = delegatedStore.mintedHere(deviceId, serverId),
            version = version,
        )

        val choice = when (val rung = delegatedRung(stored.serverUrl, stored.accessToken, ask)) {
            is DelegatedRung.Chosen -> rung.choice
            DelegatedRung.DoorAbsent -> {
                log(line("credential=app-token upgrade=door-absent why=\"this server has no delegated door yet; asked again in an hour\""))
                return DelegatedUpgrade.DoorAbsent
            }
            // The existing app-token stays in use.
            is DelegatedRung.Fallback -> {
                log(line("credential=app-token upgrade=kept why=${ReconcileLoop.quote(rung.why)}"))
                return DelegatedUpgrade.Kept(rung.why)
            }
        }

        // Ids the server returns with the credential win over the locally derived ones.
        val deviceIdToStore = choice.delegatedDeviceId ?: deviceId
        val serverIdToStore = choice.delegatedServerId ?: serverId

        // WRITE 1 - the record, not yet held.
        delegatedStore.write(
            DelegatedCredentialRecord(
                deviceId = deviceIdToStore,
                serverId = serverIdToStore,
                mintedAt = choice.delegatedCreatedUtc ?: nowIso(now),
                held = false,
            ),
        )

        // WRITE 2 - the credential, verified by reading it back.
        val accepted = runCatching {
            // WRITE 2 runs inside runCatching. A thrown save and a token that does not read back
            // both leave accepted false. The record from WRITE 1 then stays not held, so
            // credentialKind does not report Delegated for it.
            prefs.saveConnection(
                serverUrl = stored.serverUrl,
                accessToken = choice.token,
                userId = choice.userId ?: stored.userId,
                serverId = serverId,
                backendKind = stored.backendKind,
            )
            // The save only counts once the stored token reads back as the chosen one.
            prefs.connection()?.accessToken == choice.token
        }.getOrDefault(false)

        if (!accepted) {
            log(line("credential=app-token upgrade=kept why=\"the new credential could not be stored\""))
            return DelegatedUpgrade.Kept("the new credential could not be stored")
        }

        // WRITE 3 - the record, now held.
        delegatedStore.write(
            DelegatedCredentialRecord(
                deviceId = deviceIdToStore,
                serverId = serverIdToStore,
                mintedAt = choice.delegatedCreatedUtc ?: nowIso(now),
                held = true,
            ),
        )
        // The in-memory kind is set only after the record is marked held, so it never reports
        // Delegated ahead of the store.
        lastCredentialKind = ServerCredentialKind.Delegated

        // Files are restricted to the owner again after the new credential is written.
        restrictDirectoryToOwner(paths.profileDir)
        restrictToOwner(paths.dataStoreFile)

        log(line("credential=delegated upgrade=switched why=${ReconcileLoop.quote(choice.why)}"))
        return DelegatedUpgrade.Switched
    }

    /** Whether a claim needs a server credential handed to it (a token or an admin username). */
    fun needsServerCredential(): Boolean =
        mode == SidecarMode.Sidecar && sessionSource == SessionSource.ServerSession

    /**
     * Connect this box to the Jellyfin server and persist the connection: with the bring-up's
     * admin token, else with a handed-over admin token (upgraded to a delegated credential when
     * the server offers one), else by signing in with username and password. The stored files
     * are then restricted to the owner.
     */
    private suspend fun connect(
        request: ClaimRequest,
        bringUp: BringUpResult?,
        serverIdFromPlan: String?,
    ): Result<Unit> = runCatching {
        // Bring-up is used only when it produced both a token and a user id. Otherwise a supplied
        // token or sign-in is used.
        val token = bringUp?.adminToken
        val userId = bringUp?.adminUserId
        val supplied = request.adminToken?.takeIf { it.isNotBlank() }
        when {
            // Bring-up produced a credential for its own admin.
            token != null && userId != null -> {
                prefs.saveConnection(request.jellyfinUrl, token, userId, serverIdFromPlan)
                lastCredentialKind = ServerCredentialKind.AppToken
                log(line("claim=connected via=bring-up server=${request.jellyfinUrl}"))
            }

            // A token was handed over.
            supplied != null -> {
                // The server id comes from a fresh probe and may be null. It is keyed into both
                // the delegated record and the connection.
                val serverId = CompanionServerProbe.facts(request.jellyfinUrl).serverId
                val deviceId = DelegatedTokenDoor.deviceIdFor(companionId)
                val choice = chooseServerCredential(
                    baseUrl = request.jellyfinUrl,
                    adminToken = supplied,
                    adminUserId = request.adminUserId?.takeIf { it.isNotBlank() },
                    log = log,
                    delegated = DelegatedAsk(
                        deviceId = deviceId,
                        mayReplace = delegatedStore.mintedHere(deviceId, serverId),
                        version = version,
                    ),
                )
                // The delegated record is written not held here, and marked held only once the
                // connection below has been saved and read back.
                if (choice.kind == ServerCredentialKind.Delegated) {
                    delegatedStore.write(
                        DelegatedCredentialRecord(
                            deviceId = choice.delegatedDeviceId ?: deviceId,
                            serverId = choice.delegatedServerId ?: serverId,
                            mintedAt = choice.delegatedCreatedUtc ?: nowIso(now),
                            held = false,
                        ),
                    )
                } else {
                    // No longer on a delegated credential: an existing held record is marked not held.
                    delegatedStore.read()?.takeIf { it.held }?.let {
                        delegatedStore.write(it.copy(held = false))
                    }
                }
                // A credential without a user id fails connect, and the claim then reports
                // ServerRefused.
                val durableUserId = choice.userId
                    ?: error("Calrolia was not told which administrator that permission belongs to.")
                prefs.saveConnection(request.jellyfinUrl, choice.token, durableUserId, serverId)
                val connection = prefs.connection()
                    ?: error("Calrolia could not keep the permission your server gave it.")
                // The write only counts once the stored token reads back as the chosen one.
                check(connection.accessToken == choice.token) {
                    "Calrolia could not keep the permission your server gave it."
                }
                if (choice.kind == ServerCredentialKind.Delegated) {
                    delegatedStore.read()?.let { delegatedStore.write(it.copy(held = true)) }
                }
                lastCredentialKind = choice.kind
                log(line("claim=connected via=${choice.kind.wire} server=${request.jellyfinUrl}"))
            }

            // No bring-up and no token: sign in with username and password.
            else -> {
                // Sign-in is the only branch that uses SetupFlow.
                setup.selectServer(request.jellyfinUrl)
                setup.signInWithPassword(request.adminUser, request.adminPassword)
                lastCredentialKind = ServerCredentialKind.SignIn
                log(line("claim=connected via=sign-in server=${request.jellyfinUrl}"))
            }
        }
        // These restrictions run after whichever branch succeeded. An exception in any branch
        // skips them and is returned as the failure.
        restrictDirectoryToOwner(paths.profileDir)
        restrictToOwner(paths.dataStoreFile)
        restrictToOwner(paths.secretKeyFile)
    }

    // ---- helpers -----------------------------------------------------------------------------

    /**
     * Poll [CompanionServerProbe.startupAccepting] every [STARTUP_READY_POLL_MS] until it
     * reports true, for at most [STARTUP_READY_TIMEOUT_MS]. Returns true only when the server
     * reported true; false or unknown at the end of the wait is not ready.
     */
    private suspend fun awaitStartupAccepting(baseUrl: String): Boolean {
        // Only the delay time is counted, not the time each probe takes. The wait can therefore
        // run longer than STARTUP_READY_TIMEOUT_MS: 120_000 / 2_000 gives 60 polls plus the final
        // read, 61 probes in all.
        var waited = 0L
        while (waited < STARTUP_READY_TIMEOUT_MS) {
            if (CompanionServerProbe.startupAccepting(baseUrl) == true) return true
            delay(STARTUP_READY_POLL_MS)
            waited += STARTUP_READY_POLL_MS
        }
        // One final read at the boundary.
        return CompanionServerProbe.startupAccepting(baseUrl) == true
    }

    private fun line(body: String) = "calrolia-companion $body"

    // The pending Tailscale login takes precedence over entitlement in the message.
    private fun whyClaimed(needsTailscaleLogin: Boolean, entitled: Boolean): String = when {
        needsTailscaleLogin ->
            "Your server is set up. One thing left: finish signing in to Tailscale on the device you are holding, and Calrolia will turn on watching from anywhere by itself."
        entitled ->
            "Your server is set up. Calrolia is turning on watching from anywhere now - it usually takes a minute or two."
        else ->
            "Your server is set up, and everyone at home can watch right away. Watching from away is the one-time unlock, whenever you want it."
    }

    /** The result of getting a Calrolia account session for a claim. */
    private sealed interface SessionAcquisition {
        /**
         * verb and fingerprint are for the log only. The fingerprint is null when a pairing code
         * was redeemed.
         */
        data class Acquired(
            val accountId: String,
            val sessionToken: String,
            val email: String,
            val entitled: Boolean,
            val verb: String,
            val fingerprint: String?,
        ) : SessionAcquisition

        data class Refused(val outcome: ClaimOutcome) : SessionAcquisition
    }

    companion object {
        /** How long a claim waits for a server that is still starting up. */
        const val STARTUP_READY_TIMEOUT_MS: Long = 120_000L

        /** Poll interval for the startup readiness check. */
        const val STARTUP_READY_POLL_MS: Long = 2_000L

        /** The refusal for a blank administrator password on a server that does not accept one. */
        internal const val BLANK_PASSWORD_REFUSED =
            "Calrolia needs the administrator's password for your server, and this server does not accept a blank one."

        /**
         * Reject a claim or plan the server cannot possibly serve, before anything authenticates:
         * a missing or non-web address, a missing username, or a blank password on a server that
         * refuses one. Returns the refusal, or null when it may go ahead.
         */
        internal fun validateServer(
            url: String,
            user: String,
            password: String,
            sessionInsteadOfName: Boolean = false,
            serverProductName: String? = null,
        ): String? = when {
            url.isBlank() || !(url.startsWith("http://") || url.startsWith("https://")) ->
                "Calrolia needs your Jellyfin server's address to start, and that one is not a web address."
            user.isBlank() && !sessionInsteadOfName ->
                "Calrolia needs the username of an administrator on your Jellyfin server."
            // A blank password is refused only when the probed product name marks a Calrolia
            // server. A session standing in for the name skips this check.
            password.isBlank() && !sessionInsteadOfName && refusesBlankPassword(serverProductName) ->
                BLANK_PASSWORD_REFUSED
            else -> null
        }

        /** Whether a server with this product name refuses a blank password (a Calrolia server does). */
        internal fun refusesBlankPassword(productName: String?): Boolean =
            ServerAutoDetect.isCalroliaServer(productName)
    }
}

/** [now] as an ISO-8601 UTC timestamp, e.g. `2024-05-01T12:00:00Z`. */
private fun nowIso(now: () -> Instant): String = now().toString()
