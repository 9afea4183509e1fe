package com.calrolia.desktop.remote

/**
 * The named outcomes of connecting a companion, one per prerequisite rather than one opaque failure.
 */
internal sealed interface ClaimProvisionOutcome {
    /** Full success; carries the home server's id. */
    data class Provisioned(val homeServerId: String) : ClaimProvisionOutcome

    /** No signed-in session — there is no account to connect this companion to. */
    data object NoSession : ClaimProvisionOutcome

    /** Signed in, but this account has no server registered. */
    data object NoServer : ClaimProvisionOutcome

    /** The signed-in session was rejected. */
    data object SessionRejected : ClaimProvisionOutcome

    /** Registering the companion failed. */
    data class RegisterFailed(val message: String) : ClaimProvisionOutcome

    /** Setting the companion's scope failed. */
    data class ScopeFailed(val message: String) : ClaimProvisionOutcome
}
