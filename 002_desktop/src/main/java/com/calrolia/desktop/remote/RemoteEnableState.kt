/*
 * Models each step of enabling remote access as one variant of a sealed type, so a `when` over the
 * state can cover every case without an else branch.
 */
package com.calrolia.desktop.remote

sealed interface RemoteEnableState {
    /**
     * The defaults describe a fresh sign-in: the email stage, an empty email, not busy, and no
     * message or error.
     */
    data class SignIn(
        val stage: SignInStage = SignInStage.Email,
        val email: String = "",
        val busy: Boolean = false,
        val message: String? = null,
        val error: String? = null,
    ) : RemoteEnableState

    data object Ready : RemoteEnableState

    data class Working(val message: String) : RemoteEnableState

    data class WaitingForTailscaleLogin(val loginUrl: String) : RemoteEnableState

    /**
     * Both fields may be null, so any display of this state must cope with a missing checkout link
     * or message.
     */
    data class Paywall(val checkoutUrl: String?, val message: String?) : RemoteEnableState

    data class TailscaleMissing(val installError: String? = null) : RemoteEnableState

    data class Live(val publicUrl: String) : RemoteEnableState

    data class PairingCode(val code: String) : RemoteEnableState

    data class Failed(val message: String) : RemoteEnableState
}
