/*
 * Gathers what one reconcile pass found and did, and turns it into one log line made of
 * `key=value` tokens. rendered() calls checked(), converged(), skipped() and why() once each. It
 * writes their results into the line and also returns them, so the structured parts and the log
 * text come from the same values. When `claimed` is false, each of those four parts switches to a
 * short vocabulary that covers only funnel withdrawal. why() picks one headline by a fixed
 * precedence and then appends the re-issue and sync clauses. Every part is computed from the
 * constructor values alone.
 */
package com.calrolia.desktop.companion

import com.calrolia.desktop.remote.AutoEnableOutcome
import com.calrolia.desktop.remote.DesiredAction
import com.calrolia.desktop.remote.FunnelWithdrawal
import com.calrolia.desktop.remote.ReissueSweep
import com.calrolia.desktop.remote.ReissueSweepOutcome
import com.calrolia.tv.source.SyncOutcome
import java.time.Instant

/**
 * Everything one reconcile pass did, as one value.
 *
 * [render] produces the single log line for the pass; [rendered] also hands back
 * the structured parts that line was built from, so the two cannot disagree.
 */
data class ReconcileTick(
    val seq: Long,
    val at: Instant,
    val entitled: Boolean,
    val needsSignIn: Boolean,
    val entitlementChanged: Boolean,
    val signInChanged: Boolean,
    val withdraw: FunnelWithdrawal = FunnelWithdrawal.NothingToDo,
    val desired: DesiredAction = DesiredAction.Nothing,
    val recordGone: Boolean = false,
    val serverSetupOpen: Boolean = false,
    val enable: AutoEnableOutcome,
    val reissue: ReissueSweep,
    val sync: SyncOutcome = SyncOutcome.NotConfigured,
    val elapsedMs: Long,
    /**
     * Whether anyone has claimed this companion.
     *
     * When false, the checked, converged, skipped and why parts describe only the
     * withdrawal of any funnel left behind by an earlier claim.
     */
    val claimed: Boolean = true,
    /** How this sidecar runs; picks the set-up hint shown while nothing has claimed it. */
    val mode: SidecarMode = DEFAULT_SIDECAR_MODE,
    /**
     * The home server's verdict on the credential this host holds, when it checks one.
     * On a claimed companion a rejected credential takes over [why].
     */
    val credential: ServerCredentialVerdict? = null,
    /** Which enable step failed and why; spelled out in [why] when [enable] is Failed. */
    val failedStep: String? = null,
    val failedWhy: String? = null,
) {
    /**
     * Tokens for the checked, converged and skipped lists; NOT_CLAIMED is used only by skipped().
     */
    private companion object {
        // The machine vocabulary of the checked/converged/skipped fields.
        const val NOT_CLAIMED = "nobody-has-claimed-this-companion"
        /**
         * These are declared in the order the checks run; checked() returns a prefix of this
         * sequence, ending at the step where the enable outcome was reached.
         */
        const val OFF_MARKER = "off-marker"
        const val SESSION = "session"
        const val CLI = "tailscale-cli"
        const val ENTITLEMENT = "entitlement"
        const val SERVER_URL = "server-url"
        const val HUB_TARGET = "hub-target"
        const val CONTROL_PLANE = "control-plane"
        const val HOME_SERVER = "home-server"
        const val SERVE_CONFIG = "serve-config"
        const val CHOKEPOINT = "entitlement-chokepoint"
        const val TAILNET = "tailnet"
        const val FUNNEL = "funnel"
    }

    /** The rendered line together with the parts it was built from. */
    data class Rendered(
        val checked: List<String>,
        val converged: List<String>,
        val skipped: List<String>,
        val why: String,
        val line: String,
    )

    /**
     * Goes through rendered() so the logged text is always built exactly as the structured result
     * is.
     */
    fun render(): String = rendered().line

    fun rendered(): Rendered {
        // Each part is computed once and the same list or string is used both in the line and in
        // the returned Rendered.
        val checked = checked()
        val converged = converged()
        val skipped = skipped()
        val why = why()
        // One line of space-separated `key=value` tokens, so each field can be
        // found with a plain text search.
        val line = buildString {
            append("calrolia-companion")
            append(" tick=").append(seq)
            append(" at=").append(at)
            append(" ms=").append(elapsedMs)
            append(" entitled=").append(entitled)
            // Written as "required" or "ok" rather than a boolean.
            append(" signin=").append(if (needsSignIn) "required" else "ok")
            append(" desired=").append(desired.name)
            append(" withdraw=").append(withdraw.name)
            append(" enable=").append(enable.name)
            // Added whenever failedStep is set; the code does not check that enable is Failed.
            failedStep?.let { append(" step=").append(it) }
            append(" reissue=").append(reissue.outcome.name)
            append(" pending=").append(reissue.pending)
            append(" fulfilled=").append(reissue.fulfilled)
            append(" lapsed=").append(reissue.lapsed)
            // The full sync outcome is reduced to one word here; the details appear only in
            // converged, skipped and why.
            append(" sync=").append(syncToken())
            // Present only when this host checked a server credential.
            credential?.let { append(" credential=").append(it.state.wire) }
            // Empty lists print as "none", so every key is always present on the line.
            append(" checked=").append(csv(checked))
            append(" converged=").append(csv(converged))
            append(" skipped=").append(csv(skipped))
            // Quoted so the free-text reason stays a single field.
            append(" why=").append(ReconcileLoop.quote(why))
        }
        return Rendered(checked, converged, skipped, why, line)
    }

    /** The checks that ran before the enable outcome was reached. */
    fun checked(): List<String> = if (!claimed) {
        // When nothing has claimed the companion, the list is always just serve-config, whatever
        // the enable outcome.
        listOf(SERVE_CONFIG)
    } else when (enable) {
        // The single-flight gate turned us away before any check ran.
        AutoEnableOutcome.Busy -> listOf()
        // TurnedOff and NotReady both stop after the off-marker check.
        AutoEnableOutcome.TurnedOff -> listOf(OFF_MARKER)
        AutoEnableOutcome.NotReady -> listOf(OFF_MARKER)
        // For example, NotEntitled renders as
        // checked=off-marker,session,tailscale-cli,entitlement.
        AutoEnableOutcome.NotEntitled -> listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT)
        AutoEnableOutcome.NotColocated, AutoEnableOutcome.ServerNotVerified,
        -> listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT, SERVER_URL, HUB_TARGET)
        AutoEnableOutcome.YieldedToCompanion ->
            listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT, SERVER_URL, HUB_TARGET)
        AutoEnableOutcome.NeedsSetup ->
            listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT, SERVER_URL, HUB_TARGET, CONTROL_PLANE)
        // RecordGone lists only the off-marker check.
        AutoEnableOutcome.RecordGone -> listOf(OFF_MARKER)
        // NeedsSignIn stops after the CLI check, before entitlement is asked.
        AutoEnableOutcome.NeedsSignIn -> listOf(OFF_MARKER, SESSION, CLI)
        AutoEnableOutcome.Failed ->
            listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT, SERVER_URL, HUB_TARGET, CONTROL_PLANE)
        AutoEnableOutcome.AlreadyLive ->
            listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT, SERVER_URL, HUB_TARGET, CONTROL_PLANE, HOME_SERVER, SERVE_CONFIG)
        AutoEnableOutcome.NeedsTailscaleLogin ->
            listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT, SERVER_URL, HUB_TARGET, CONTROL_PLANE, HOME_SERVER, SERVE_CONFIG, CHOKEPOINT)
        AutoEnableOutcome.NeedsFunnelEnable ->
            listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT, SERVER_URL, HUB_TARGET, CONTROL_PLANE, HOME_SERVER, SERVE_CONFIG, CHOKEPOINT, TAILNET)
        // Enabled is the only outcome that lists all twelve tokens, ending in funnel.
        AutoEnableOutcome.Enabled ->
            listOf(OFF_MARKER, SESSION, CLI, ENTITLEMENT, SERVER_URL, HUB_TARGET, CONTROL_PLANE, HOME_SERVER, SERVE_CONFIG, CHOKEPOINT, TAILNET, FUNNEL)
    }

    /**
     * What this pass changed. A pass that changed nothing reports nothing here.
     */
    fun converged(): List<String> {
        // When unclaimed, the only possible change is taking down a leftover funnel.
        if (!claimed) {
            return buildList { if (withdraw == FunnelWithdrawal.Withdrawn) add("funnel-down:unclaimed") }
        }
        return buildList {
            // Adopt, RefusedByHub and Nothing add no desired token.
            when (desired) {
                DesiredAction.HonourOff -> add("desired:off")
                DesiredAction.HonourOn -> add("desired:on")
                DesiredAction.Adopt -> Unit
                DesiredAction.RefusedByHub -> Unit
                DesiredAction.Nothing -> Unit
            }
            // This uses the same precedence as why(). For example, a Withdrawn funnel with desired
            // HonourOff and recordGone true gives "funnel-down:household-off".
            if (withdraw == FunnelWithdrawal.Withdrawn) add(
                // The reason is named, because each cause is recovered from differently.
                if (serverSetupOpen) "funnel-down:server-open-for-setup"
                else if (desired == DesiredAction.HonourOff) "funnel-down:household-off"
                else if (recordGone) "funnel-down:record-gone"
                else "funnel-down:unentitled",
            )
            // Enabled adds two tokens, "funnel" and "ingress".
            if (enable == AutoEnableOutcome.Enabled) {
                add(FUNNEL)
                add("ingress")
            }
            // The token carries the new value, for example "entitlement:false" after losing
            // entitlement.
            if (entitlementChanged) add("entitlement:$entitled")
            if (signInChanged) add(if (needsSignIn) "sign-in-required" else "sign-in-cleared")
            if (reissue.fulfilled > 0) add("reissue:${reissue.fulfilled}")
            when (val out = sync) {
                is SyncOutcome.Synced -> {
                    // The count adds both users' writes; 2 owner writes and 3 scoped writes give
                    // "watch-state:5".
                    if (out.ownerWrites + out.scopedWrites > 0) add("watch-state:" + (out.ownerWrites + out.scopedWrites))
                    if (out.reseeded) add("watch-state:re-seeded")
                }
                else -> Unit
            }
        }
    }

    /**
     * Why each step that could have acted did not, as fixed tokens rather than
     * the prose of [why].
     */
    fun skipped(): List<String> {
        // Unclaimed passes report funnel and re-issue as skipped, and say nothing about sync.
        if (!claimed) return listOf(
            "funnel:" + NOT_CLAIMED,
            "reissue:" + NOT_CLAIMED,
        )
        // Tokens appear in a fixed order, with each one prefixed by the step it belongs to.
        return buildList {
            if (desired == DesiredAction.RefusedByHub) add("desired:refused-by-this-host")
            enableSkip()?.let { add("funnel:$it") }
            reissueSkip()?.let { add("reissue:$it") }
            syncSkip()?.let { add("sync:$it") }
        }
    }

    /**
     * Synced and Failed return null because the sync either did its work or is reported as a
     * failure in why.
     */
    private fun syncSkip(): String? = when (sync) {
        is SyncOutcome.NotConfigured -> "no-scoped-user-or-nothing-shared"
        is SyncOutcome.AlreadyRunning -> "a-cycle-was-already-running"
        is SyncOutcome.Synced, is SyncOutcome.Failed -> null
    }

    /**
     * A Synced result with zero writes but reseeded true still counts as "converged"; zero writes
     * and no reseed gives "agreed".
     */
    private fun syncToken(): String = when (val out = sync) {
        is SyncOutcome.Synced -> if (out.ownerWrites + out.scopedWrites > 0 || out.reseeded) "converged" else "agreed"
        is SyncOutcome.AlreadyRunning -> "busy"
        is SyncOutcome.NotConfigured -> "off"
        is SyncOutcome.Failed -> "failed"
    }

    /** Why [enable] did nothing, or null when it acted or failed. */
    private fun enableSkip(): String? = when (enable) {
        // Every outcome except Failed and Enabled yields a skip token, and that includes
        // AlreadyLive.
        AutoEnableOutcome.Busy -> "another-flow-holds-the-gate"
        AutoEnableOutcome.TurnedOff -> "owner-turned-remote-off"
        AutoEnableOutcome.NotReady -> "prerequisite-missing"
        AutoEnableOutcome.NotEntitled -> "not-entitled"
        AutoEnableOutcome.NotColocated -> "this-host-may-not-publish-this-server"
        AutoEnableOutcome.ServerNotVerified -> "server-identity-unconfirmed"
        AutoEnableOutcome.YieldedToCompanion -> "a-companion-owns-this-server"
        AutoEnableOutcome.NeedsSetup -> "no-scoped-remote-user"
        AutoEnableOutcome.RecordGone -> "server-no-longer-on-the-account"
        AutoEnableOutcome.NeedsSignIn -> "session-expired"
        // Failed is not a skip: the failure happened, and [why] names the step.
        AutoEnableOutcome.Failed -> null
        AutoEnableOutcome.AlreadyLive -> "already-live"
        AutoEnableOutcome.NeedsTailscaleLogin -> "tailscale-login-needed"
        AutoEnableOutcome.NeedsFunnelEnable -> "tailnet-has-not-enabled-funnel"
        AutoEnableOutcome.Enabled -> null
    }

    /** Why [reissue] retired nothing, or null when the sweep fulfilled or failed. */
    private fun reissueSkip(): String? = when (reissue.outcome) {
        // Idle counts as a skip, meaning no device was waiting for a re-issue.
        ReissueSweepOutcome.Idle -> "nobody-waiting"
        ReissueSweepOutcome.Busy -> "another-flow-holds-the-gate"
        ReissueSweepOutcome.TurnedOff -> "owner-turned-remote-off"
        ReissueSweepOutcome.NotReady -> "prerequisite-missing"
        ReissueSweepOutcome.NotEntitled -> "not-entitled"
        ReissueSweepOutcome.NotColocated -> "this-host-may-not-mint-against-this-server"
        ReissueSweepOutcome.NeedsSignIn -> "session-expired"
        // Fulfilled and Failed return null; the count or failure is reported in converged and why
        // instead.
        ReissueSweepOutcome.Fulfilled, ReissueSweepOutcome.Failed -> null
    }

    /**
     * A headline is chosen first, then the re-issue and sync clauses are appended to it. A
     * rejected credential on a claimed companion returns on its own, without those clauses.
     */
    fun why(): String {
        // A credential the server rejects outranks everything else the pass found.
        if (claimed) credential?.let { verdict ->
            if (verdict.state == ServerCredentialState.Rejected) {
                // The server's own reason is used when it gave one; otherwise the fixed text below
                // is used.
                return verdict.why
                    ?: "Your server has stopped accepting the permission Calrolia's watch-from-anywhere part was given - that happens when the device you set it up with is signed out of your server, or when the administrator password changes. Watching away from home is paused until it is set up once more from the Calrolia app."
            }
        }
        // For an unclaimed companion, the enable, desired and credential fields are ignored and
        // only the withdrawal result is described.
        if (!claimed) {
            // mode.runsBringUp selects which set-up hint is appended. The Unconfirmed text below
            // has no hint appended.
            val prompt = if (mode.runsBringUp) {
                "; open Calrolia on your TV, phone or PC and choose the option for a server that runs on your NAS"
            } else {
                "; open Calrolia on your TV, phone or PC and finish turning on watching away from home"
            }
            return when (withdraw) {
                FunnelWithdrawal.NothingToDo ->
                    "nobody has claimed this Calrolia server, so nothing was published and nothing of ours is being served$prompt"
                FunnelWithdrawal.Withdrawn ->
                    "nobody has claimed this Calrolia server - a previous claim's public funnel was still up " +
                        "(the usual cause is deleting the config folder while the container was running), " +
                        "so it was taken down and confirmed gone; LAN playback is unaffected$prompt"
                FunnelWithdrawal.Unconfirmed ->
                    "nobody has claimed this Calrolia server, a previous claim's public funnel was still up, " +
                        "and the teardown could NOT be confirmed - this host may still be serving the " +
                        "library publicly; the ports stay owed and the next pass retries"
            }
        }
        // Precedence: a server open for setup, then the household's own off, then a
        // record gone from the account, then a plain entitlement refusal.
        val publicOpen = withdraw == FunnelWithdrawal.Withdrawn
        // publicOpen2 marks a teardown that ran but could not be confirmed, as opposed to
        // publicOpen, which is a confirmed one.
        val publicOpen2 = withdraw == FunnelWithdrawal.Unconfirmed
        val householdOff = desired == DesiredAction.HonourOff
        // Each cause is tested as a pair, confirmed and then unconfirmed, before the next cause is
        // considered. For example, an Unconfirmed withdrawal with serverSetupOpen false and
        // desired HonourOff takes the second household branch.
        val head = when {
            publicOpen && serverSetupOpen -> "the server beside this container answers as a server " +
                "that has never been set up - its data folder was reset or wiped - so this host's " +
                "public funnel was taken down and confirmed gone; a setup page must never be on " +
                "the internet. Set the server up again on the home network and watching away from " +
                "home comes back"
            publicOpen2 && serverSetupOpen -> "the server beside this container answers as a " +
                "server that has never been set up and the teardown could NOT be confirmed, so " +
                "this host may still be publishing its setup page; the ports stay owed and the " +
                "next pass retries"
            publicOpen && householdOff -> "the household turned watch-from-anywhere off from one " +
                "of its own devices, so this host's public funnel was taken down and confirmed " +
                "gone; LAN playback is unaffected, and turning it back on from any of those " +
                "devices brings it back at the same address"
            publicOpen2 && householdOff -> "the household turned watch-from-anywhere off from one " +
                "of its own devices and the teardown could NOT be confirmed, so this host may " +
                "still be publishing; the ports stay owed and the next pass retries"
            publicOpen && recordGone -> "this server is no longer on your account, so this host's " +
                "public funnel was taken down and confirmed gone; watching away from home is off, " +
                "and LAN playback is unaffected"
            publicOpen2 && recordGone -> "this server is no longer on your account and the " +
                "teardown could NOT be confirmed, so this host may still be publishing; the ports " +
                "stay owed and the next pass retries"
            // This branch is reached for a confirmed withdrawal when setup was not open, the
            // household had not turned it off and the record still exists.
            publicOpen -> "the control plane definitively refused entitlement, so this host's " +
                "public funnel was taken down and confirmed gone; LAN playback is unaffected, and " +
                "a later re-entitlement brings it back at the same address"
            publicOpen2 -> "the control plane definitively refused entitlement and the teardown " +
                "could NOT be confirmed, so this host may still be publishing; the ports stay owed " +
                "and the next pass retries"
            // The withdraw branches above cover both Withdrawn and Unconfirmed, so this branch is
            // reached only when withdraw is NothingToDo.
            desired == DesiredAction.RefusedByHub -> "a device on this account asked to turn " +
                "watch-from-anywhere on and this host has that switched off " +
                "(CALROLIA_REMOTE_CONTROL), so nothing was published; the request stays standing " +
                "and is re-read on every pass"
            else -> enableClause()
        }
        // Both clauses start with "; " or are empty, so they join onto the headline without extra
        // separators.
        return head + reissueClause() + syncClause()
    }

    /**
     * Gives one sentence per enable outcome and is used only when no withdrawal or host refusal
     * took the headline.
     */
    private fun enableClause(): String = when (enable) {
        AutoEnableOutcome.Busy -> "another enable or teardown held the single-flight gate; the next pass re-reads the world from scratch"
        AutoEnableOutcome.TurnedOff -> "watch-from-anywhere is turned off for this server, so nothing was published and no credentials were minted"
        AutoEnableOutcome.NotReady -> "a local prerequisite is missing (no session, no Tailscale CLI, no connected server, or no registered home server)"
        AutoEnableOutcome.NotEntitled -> "this account is not entitled to watch-from-anywhere, so no funnel was published; LAN playback is unaffected"
        AutoEnableOutcome.NotColocated -> "this host may not publish the connected Jellyfin, so it is a quiet no-op here"
        AutoEnableOutcome.ServerNotVerified -> "a Jellyfin was found on the home network but could not be confirmed as this install's own server, so nothing was published"
        AutoEnableOutcome.YieldedToCompanion ->
            "a Calrolia companion owns this Jellyfin, so this host stood down as the household's " +
                "home server and published nothing"
        AutoEnableOutcome.NeedsSetup ->
            "the household asked for watch-from-anywhere, but this home server has no scoped " +
                "remote user, so nothing was published - finish setup on the machine that claimed " +
                "this server"
        AutoEnableOutcome.RecordGone ->
            "this server is no longer on your account, so watching away from home is off and " +
                "nothing is published; LAN playback is unaffected"
        AutoEnableOutcome.NeedsSignIn -> "the control plane rejected this companion's session; sign in again from a Calrolia app"
        AutoEnableOutcome.Failed -> {
            // Names the step and the reason our own code recorded for it.
            buildString {
                // A null failedStep prints as "unnamed", and a null or blank failedWhy drops the
                // parentheses. With step "serve" and no reason, the text reads "the serve step
                // failed; the state is unchanged and the next pass retries".
                append("the ").append(failedStep ?: "unnamed").append(" step failed")
                if (!failedWhy.isNullOrBlank()) append(" (").append(failedWhy).append(")")
                append("; the state is unchanged and the next pass retries")
            }
        }
        AutoEnableOutcome.AlreadyLive -> "the recorded address is being served by this host right now, so nothing needed doing"
        AutoEnableOutcome.NeedsTailscaleLogin ->
            "Tailscale needs the owner to finish a login before this node can carry a funnel"
        AutoEnableOutcome.NeedsFunnelEnable ->
            "this Tailscale account has not allowed public addresses yet, so nothing was " +
                "published; open Calrolia on a phone, television or PC at home and finish the one " +
                "Tailscale step it shows you"
        // Only this outcome describes publishing; it matches the "funnel" and "ingress" tokens
        // added in converged().
        AutoEnableOutcome.Enabled -> "the recorded address was not being served here, so the funnel was re-lit at that same address and ingress reported"
    }

    /** The watch-state sync's part of [why]: said only when it wrote something or failed. */
    private fun syncClause(): String = when (val out = sync) {
        is SyncOutcome.Synced ->
            if (out.ownerWrites + out.scopedWrites > 0) {
                "; converged ${out.mergedItems} watched item(s) between the household's two Jellyfin users"
            } else ""
        is SyncOutcome.Failed ->
            "; the household watch-state sync did not finish (${out.message}) - nothing else was affected and the next pass retries"
        is SyncOutcome.AlreadyRunning, is SyncOutcome.NotConfigured -> ""
    }

    /**
     * Only one clause is chosen, and fulfilment wins. With fulfilled 2 and lapsed 1, only the two
     * healed devices are mentioned.
     */
    private fun reissueClause(): String = when {
        reissue.fulfilled > 0 -> "; handed a fresh credential to ${reissue.fulfilled} waiting device(s)"
        // A Failed sweep is reported only when nothing was fulfilled, and it is reported in place
        // of any lapsed count.
        reissue.outcome == ReissueSweepOutcome.Failed -> "; at least one waiting device could not be healed and stays pending"
        reissue.lapsed > 0 -> "; ${reissue.lapsed} re-issue slot(s) lapsed uncollected"
        else -> ""
    }

    /**
     * A comma-joined token list, with the empty case written as "none" and no
     * embedded spaces, so the whole list is one `key=value` field.
     */
    private fun csv(parts: List<String>): String = if (parts.isEmpty()) "none" else parts.joinToString(",")
}
