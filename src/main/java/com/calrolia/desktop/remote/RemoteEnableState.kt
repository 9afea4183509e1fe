package com.calrolia.desktop.remote

/**
 * States of the flow that turns remote access on.
 */
sealed interface RemoteEnableState {
    /** Inline email sign-in sub-flow. */
    data class SignIn(
        val stage: SignInStage = SignInStage.Email,
        val email: String = "",
        val busy: Boolean = false,
        val message: String? = null,
        /** Non-null when the last action failed. */
        val error: String? = null,
    ) : RemoteEnableState

    /** Ready to be turned on. */
    data object Ready : RemoteEnableState

    /** A step in progress, described by [message]. */
    data class Working(val message: String) : RemoteEnableState

    /** Waiting on the tailnet login at [loginUrl]. */
    data class WaitingForTailscaleLogin(val loginUrl: String) : RemoteEnableState

    /** Waiting on Funnel being enabled for the tailnet at [enableUrl]. */
    data class WaitingForFunnelEnable(val enableUrl: String) : RemoteEnableState

    /**
     * A paid entitlement is needed: [checkoutUrl] points at the checkout and
     * [message] is optional text to show with it.
     */
    data class Paywall(val checkoutUrl: String?, val message: String?) : RemoteEnableState

    /** The tailscale CLI is missing; [installError] describes a failed install, if any. */
    data class TailscaleMissing(val installError: String? = null) : RemoteEnableState

    /** A pairing code for a remote helper to exchange. */
    data class PairingCode(val code: String) : RemoteEnableState

    /**
     * Live at [publicUrl]. [localCheck] is the recorded reachability check,
     * [RecordedFunnelCheck.Unknown] by default. [viaBridge] is true when the
     * status was read through a bridge.
     */
    data class Live(
        val publicUrl: String,
        val localCheck: RecordedFunnelCheck = RecordedFunnelCheck.Unknown,
        val viaBridge: Boolean = false,
    ) : RemoteEnableState

    /** The enable flow stopped with an error described by [message]. */
    data class Failed(val message: String) : RemoteEnableState
}
