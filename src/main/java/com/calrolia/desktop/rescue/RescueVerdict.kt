package com.calrolia.desktop.rescue

/**
 * Exhaustive result of decideRescue: either no offer with its reason, or one of the two Offer
 * kinds.
 */
internal sealed interface RescueVerdict {
    /** Nothing to offer; [reason] says why. */
    data class NoOffer(val reason: NoOfferReason) : RescueVerdict

    /**
     * Both offer kinds expose autostartOfferable, so callers need not match the kind to read it.
     */
    sealed interface Offer : RescueVerdict {
        /** True when the server is not already set to start on its own, so autostart can be
         *  offered alongside the start. */
        val autostartOfferable: Boolean
    }

    /** A stopped service that can be started; [enableFirst] when it is disabled. */
    data class OfferServiceStart(
        val serviceName: String,
        val enableFirst: Boolean,
        override val autostartOfferable: Boolean,
    ) : Offer

    /** The server executable, with an unambiguous data folder to run it against. */
    data class OfferAppStart(
        val exePath: String,
        val dataDir: String,
        override val autostartOfferable: Boolean,
    ) : Offer
}
