package com.calrolia.desktop.companion

import com.calrolia.desktop.companion.bringup.BringUpResult

/**
 * The result of one claim attempt, carried back to the caller.
 */
sealed interface ClaimOutcome {
    /**
     * The only success variant; every other case is a failure. Because the interface is sealed, an
     * exhaustive `when` over outcomes must be updated whenever a variant is added. bringUp and
     * login are independent and either may be null.
     */
    data class Claimed(
        val claimToken: String,
        val record: ClaimRecord,
        /** The boot chain the server returned — `null` when this claim's login did not carry one. */
        val bringUp: BringUpResult?,
        /** The parked OS login when it must stay until claim-complete; `null` when it never does. */
        val login: ParkedLogin?,
        val why: String,
    ) : ClaimOutcome

    /** The configured server has not opted in. */
    data class ConfiguredServerNotOptedIn(val why: String) : ClaimOutcome

    /** No server is set up for this claim. */
    data class ServerNotSetUp(val why: String) : ClaimOutcome

    /**
     * Carries no why text, as AlreadyClaimed also doesn't. As a data object it is one shared
     * instance, so callers match it with `is` or `==`.
     */
    data object Busy : ClaimOutcome

    /** The server session was rejected. */
    data class SessionRejected(val why: String) : ClaimOutcome

    /** The server's login answered with a refusal. */
    data class ServerRefused(val why: String) : ClaimOutcome

    /** This server has already been claimed. */
    data object AlreadyClaimed : ClaimOutcome

    /** Structurally invalid request. */
    data class BadRequest(val why: String) : ClaimOutcome

    /** The server's boot chain no longer matches the plan. */
    data class PlanStale(val why: String) : ClaimOutcome

    /** Bring-up refused the plan; [result] carries its outcome when there is one. */
    data class BringUpRefused(val why: String, val result: BringUpResult?) : ClaimOutcome

    /** No bring-up is available for this claim. */
    data class BringUpNotAvailable(val why: String) : ClaimOutcome

    /** Durable bindings could not be created. */
    data class ProvisionFailed(val why: String) : ClaimOutcome

    /** No parked server session is available for this claim. */
    data class NoServerSession(val why: String) : ClaimOutcome

    /** No server credential is available for this claim. */
    data class NoServerCredential(val why: String) : ClaimOutcome
}
